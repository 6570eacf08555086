/*
 * Shows a check mark beside an entry only when its value equals the currently selected value.
 */
package com.gardavan.avajp.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Done
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

internal class SelectedIcon(private val value: Int, private val visible: MutableIntState) {
    @Composable
    operator fun invoke() {
        // Reading intValue here makes the icon recompose whenever the selection changes.
        if (value == visible.intValue) Icon(Icons.Filled.Done, contentDescription = "Selected")
    }
}
