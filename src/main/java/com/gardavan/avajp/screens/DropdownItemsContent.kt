/*
 * Builds one menu row per entry in the visible list. Each row's click selects that row's index and
 * closes the menu. A check mark appears only beside the row whose index matches the shared
 * selection.
 */
package com.gardavan.avajp.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class DropdownItemsContent(
    private val visibleList: Array<String>,
    private val expandedAccess: MutableState<Boolean>,
    private val visible: MutableIntState,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        visibleList.forEachIndexed { index, s ->
            val action = remember(expandedAccess, visible, index) { SelectVisibleAction(expandedAccess, visible, index) }
            DropdownMenuItem(
                text = { DropdownItemLabel(s)() },
                onClick = action,
                leadingIcon = { SelectedCheckIcon(index, visible)() },
            )
        }
    }
}
