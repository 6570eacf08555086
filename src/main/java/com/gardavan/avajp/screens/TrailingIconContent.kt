/*
 * Supplies the dropdown's trailing arrow icon in two forms: a callable class and a function that
 * returns a composable lambda. Both read a Boolean state during composition, so the arrow's
 * direction follows that state.
 */
package com.gardavan.avajp.screens

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@OptIn(ExperimentalMaterial3Api::class)
class TrailingIconContent(private val expandedVisible: MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
        ExposedDropdownMenuDefaults.TrailingIcon(
            expanded = expandedVisible.value
        )
    }
}

@OptIn(ExperimentalMaterial3Api::class)
fun trailingIconContent(showEquipmentDialog: MutableState<Boolean>): @Composable (() -> Unit) {
    return { ExposedDropdownMenuDefaults.TrailingIcon(expanded = showEquipmentDialog.value) }
}
