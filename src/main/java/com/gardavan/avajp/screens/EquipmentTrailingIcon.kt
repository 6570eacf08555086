/*
 * Shows the standard dropdown arrow icon, drawn in its expanded or collapsed form according to the
 * equipment dialog flag. The icon follows that flag whenever it recomposes.
 */
package com.gardavan.avajp.screens

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@OptIn(ExperimentalMaterial3Api::class)
internal class EquipmentTrailingIcon(
    private val showEquipmentDialog: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        ExposedDropdownMenuDefaults.TrailingIcon(expanded = showEquipmentDialog.value)
    }
}
