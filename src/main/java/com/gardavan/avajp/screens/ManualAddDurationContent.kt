/*
 * Draws the duration row: a time icon followed by the current duration, as formatted by
 * durationToString.
 */
package com.gardavan.avajp.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.res.painterResource
import com.gardavan.avajp.R
import com.gardavan.avajp.utils.durationToString

internal class ManualAddDurationContent(
    private val duration: MutableIntState
) {
    @Composable
    fun RowScope.Content() {
        Icon(painter = painterResource(id = R.drawable.time), contentDescription = "duration")
        // Reading intValue during composition makes the text recompose whenever the shared
        // duration state changes.
        Text(durationToString(duration.intValue))
    }
}
