/*
 * Draws a read-only outlined text field that shows the selected entry, anchored to an exposed
 * dropdown menu listing every entry. The shared expanded flag drives both the trailing arrow and
 * the menu's visibility. The shared index picks the text shown. Picking a row writes both states
 * back, and dismissing the menu writes the flag.
 */
package com.gardavan.avajp.screens

import androidx.compose.foundation.layout.fillMaxWidth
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

internal class EditFieldDropdown(
    private val visibleList: Array<String>,
    private val visible: MutableIntState,
    private val expandedAccess: MutableState<Boolean>,
    private val label: @Composable () -> Unit,
) {
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun ExposedDropdownMenuBoxScope.invoke() {
        // The index must stay within the list's bounds or this lookup throws; with two entries,
        // index 2 fails.
        val displayValue = visibleList[visible.intValue]
        OutlinedTextField(
            value = displayValue,
            onValueChange = DropdownTextCallback,
            modifier =
                Modifier
                    .menuAnchor(MenuAnchorType.PrimaryEditable, true)
                    .fillMaxWidth(),
            readOnly = true,
            label = label,
            trailingIcon = { TrailingIconSlot(expandedAccess)() },
            shape = CircleShape,
        )

        // Tapping outside the menu calls the remembered close action, which clears the expanded
        // flag without changing the selection.
        ExposedDropdownMenu(
            expanded = expandedAccess.value,
            onDismissRequest = remember(expandedAccess) { CloseDropdownAction(expandedAccess) },
        ) {
            with(DropdownItemsContent(visibleList, expandedAccess, visible)) { invoke() }
        }
    }
}
