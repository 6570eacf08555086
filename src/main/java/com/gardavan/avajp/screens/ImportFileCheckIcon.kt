/*
 * Draws a tick icon for one menu entry only while the shared selected index equals that entry's
 * value. Reading intValue during composition makes the tick move to another entry when the
 * selection changes.
 */
package com.gardavan.avajp.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Done
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

internal class ImportFileCheckIcon(val value: Int, val visible: MutableIntState) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        if (value == visible.intValue) {
            Icon(
                imageVector = Icons.Default.Done,
                contentDescription = "Selected"
            )
        }
    }
}
