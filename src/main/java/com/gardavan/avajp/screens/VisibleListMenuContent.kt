/*
 * Lists each string of visibleList as a menu item. Clicking an item stores that string, closes the
 * menu and selects the item's index. A check icon marks the item whose index equals the selected
 * value.
 */
package com.gardavan.avajp.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class VisibleListMenuContent(
    private val visibleList: Array<String>,
    private val visibleText: MutableState<String>,
    private val expandedVisible: MutableState<Boolean>,
    private val visible: MutableIntState
) {
    @Composable
    operator fun ColumnScope.invoke() {
        visibleList.forEachIndexed { index, text ->
            val onClick = remember(visibleText, text, expandedVisible, visible, index) {
                SelectItemAction(visibleText, text, expandedVisible, visible, index)
            }
            DropdownMenuItem(
                text = { CapitalizedText(text)() },
                onClick = onClick,
                leadingIcon = { SelectedIcon(index, visible)() }
            )
        }
    }
}
