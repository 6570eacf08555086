/*
 * Draws the start date row: a date-range icon beside the startDate string, shown as stored with no
 * formatting applied here.
 */
package com.gardavan.avajp.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ManualAddStartDateContent(
    private val startDate: MutableState<String>
) {
    @Composable
    fun RowScope.Content() {
        Icon(imageVector = Icons.Default.DateRange, contentDescription = "date")
        // Reading value here makes the row recompose when the date changes.
        Text(startDate.value)
    }
}
