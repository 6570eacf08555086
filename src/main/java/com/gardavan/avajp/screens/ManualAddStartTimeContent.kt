/*
 * Draws the start time row: a time icon beside the hour and minute read from the shared
 * TimePickerState, so the text follows the picker's current selection.
 */
package com.gardavan.avajp.screens

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import com.gardavan.avajp.R
import java.util.Locale

@OptIn(ExperimentalMaterial3Api::class)
internal class ManualAddStartTimeContent(
    private val startTime: TimePickerState
) {
    @Composable
    fun RowScope.Content() {
        Icon(painter = painterResource(id = R.drawable.time), contentDescription = "time")
        Text(
            String.format(
                Locale.ROOT, "%02d:%02d",
                startTime.hour, startTime.minute
            )
        )
    }
}
