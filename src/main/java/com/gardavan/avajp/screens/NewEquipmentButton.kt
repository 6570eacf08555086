/*
 * Text button in a row that opens the equipment form empty, for a new entry.
 */
package com.gardavan.avajp.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.gardavan.avajp.MainViewModel
import com.gardavan.avajp.R

@Composable
internal fun RowScope.NewEquipmentButton(
    showForm: MutableState<Boolean>,
    equipmentId: MutableIntState,
    name: MutableState<String>,
    description: MutableState<String>,
    weightG: MutableIntState,
    viewModel: MainViewModel,
) {
    // Sets the id to 0 and clears name, description and weight. The sport value is not reset, so
    // it keeps whatever was chosen last. The button is disabled while a save in the view model is
    // loading.
    TextButton(
        onClick = {
            showForm.value = true
            equipmentId.intValue = 0
            name.value = ""
            description.value = ""
            weightG.intValue = 0
        },
        enabled = !viewModel.setEquipmentState.value.isLoading,
        content = {
            Text(
                text = stringResource(R.string.new_equipment_button),
            )
        },
    )
}
