/*
 * Builds one dropdown item per string in visibleList. Each item's position is its selection value
 * for both the click handler and the tick icon.
 */
package com.gardavan.avajp.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class ImportFileVisibleMenuContent(
    private val visibleList: Array<String>,
    visibleText: MutableState<String>,
    expandedVisible: MutableState<Boolean>,
    visible: MutableIntState
) : @Composable (ColumnScope) -> Unit {

    private val visibleText: MutableState<String> = visibleText

    private val expandedVisible: MutableState<Boolean> = expandedVisible

    private val visible: MutableIntState = visible

    @Composable
    override fun invoke(scope: ColumnScope) {
        visibleList.forEachIndexed { index, text ->
            val onClick = remember(
                visibleText,
                text,
                expandedVisible,
                visible,
                index
            ) { ImportFileSelectItem(visibleText, text, expandedVisible, visible, index) }
            DropdownMenuItem(
                text = ImportFileCapitalizedText(text),
                onClick = onClick,
                leadingIcon = ImportFileCheckIcon(index, visible)
            )
        }
    }
}
