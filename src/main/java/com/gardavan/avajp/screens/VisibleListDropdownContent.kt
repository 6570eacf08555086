/*
 * Draws an exposed dropdown: a rounded, read-only text field with the current choice, over a menu
 * that lists each string of visibleList. The field, the menu and the item content all share three
 * states: the expanded flag, the selected text and the selected index. Picking an item writes all
 * three, while dismissing the menu only clears the expanded flag. invoke must run inside an
 * ExposedDropdownMenuBoxScope, which supplies menuAnchor and ExposedDropdownMenu.
 */
package com.gardavan.avajp.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@OptIn(ExperimentalMaterial3Api::class)
internal class VisibleListDropdownContent(
    private val visibleText: MutableState<String>,
    private val expandedVisible: MutableState<Boolean>,
    private val visibleList: Array<String>,
    private val visible: MutableIntState,
    private val label: @Composable () -> Unit,
) {
    @Composable
    operator fun ExposedDropdownMenuBoxScope.invoke() {
        val visibleTextValue = visibleText.value
        // With readOnly and a no-op change handler, the text changes only through a selection;
        // menuAnchor places the menu under this field.
        OutlinedTextField(
            value = visibleTextValue,
            onValueChange = EmptyTextChangeHandler,
            modifier = Modifier
                .menuAnchor(MenuAnchorType.PrimaryEditable, enabled = true)
                .padding(horizontal = 8.dp, vertical = 0.dp)
                .fillMaxWidth(),
            readOnly = true,
            label = label,
            trailingIcon = { TrailingIconContent(expandedVisible)() },
            shape = CircleShape,
        )

        val isExpanded = expandedVisible.value
        // Keyed on the state, remember keeps one dismiss callback across recompositions.
        val dismissAction = remember(expandedVisible) { DismissExpanded(expandedVisible) }

        ExposedDropdownMenu(
            expanded = isExpanded,
            onDismissRequest = dismissAction,
            modifier = Modifier.fillMaxWidth().padding(10.dp),
            content = {
                with(VisibleListMenuContent(visibleList, visibleText, expandedVisible, visible)) { invoke() }
            }
        )
    }
}
