/*
 * Draws a check mark beside a menu row only when that row's index equals the shared selected
 * index. For example, with index 1 selected, only row 1 shows it.
 */
package com.gardavan.avajp.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Done
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

internal class SelectedCheckIcon(
    private val value: Int,
    private val visible: MutableIntState,
) {
    @Composable
    operator fun invoke() {
        if (value == visible.intValue) {
            androidx.compose.material3.Icon(Icons.Default.Done, "Selected")
        }
    }
}
