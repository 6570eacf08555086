/*
 * Shows a read-only, full-width outlined field with the current equipment name, anchoring a
 * dropdown of equipment for the chosen sport. The dropdown's open state comes only from
 * showEquipmentDialog, which this code sets to false on dismissal but never to true, so something
 * else must open it. Item rows come from EquipmentList, which fetches through the view model and
 * writes the picked entry into the shared equipmentId and equipmentName states.
 */
package com.gardavan.avajp.screens

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

import com.gardavan.avajp.MainViewModel
import com.gardavan.avajp.R

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ExposedDropdownContent(
    equipmentName: MutableState<String>,
    showEquipmentDialog: MutableState<Boolean>,
    viewModel: MainViewModel,
    sport: MutableIntState,
    equipmentId: MutableIntState ) {
    // onExpandedChange does nothing, so tapping the anchor field neither opens nor closes the menu
    // here; only showEquipmentDialog decides.
    ExposedDropdownMenuBox(
        expanded = showEquipmentDialog.value,
        onExpandedChange = {  }
    ) {

        // readOnly with an empty onValueChange means the text only changes when equipmentName is
        // set elsewhere.
        OutlinedTextField(
            value = equipmentName.value,
            onValueChange = { },
            readOnly = true,
            label = {
                Text(
                    text = stringResource(R.string.select),
                    color = Color.Blue)
            },
            trailingIcon = {
                ExposedDropdownMenuDefaults.TrailingIcon(
                    expanded = showEquipmentDialog.value
                )
            },
            shape = CircleShape,

            modifier = Modifier
                .menuAnchor(
                    type = MenuAnchorType.PrimaryEditable,
                    enabled = true
                )
                .fillMaxWidth()

        )
        // remember keyed on the state object reuses the same dismiss lambda across recompositions
        // while the same showEquipmentDialog is passed.
        ExposedDropdownMenu(
            expanded = showEquipmentDialog.value,
            onDismissRequest = remember(showEquipmentDialog) { { showEquipmentDialog.value = false } },
            modifier = Modifier.fillMaxWidth()
        ) {
            // The arguments are passed in a different order from this function's own parameters,
            // matching EquipmentList's signature.
            EquipmentList(viewModel, sport,showEquipmentDialog, equipmentId, equipmentName)
        }
    }
}

/**
 * Menu items for the equipment of the chosen sport; the list is requested again when the sport
 * changes. Picking an item stores it and closes the menu.
 */
@Composable
internal fun EquipmentList(
    viewModel: MainViewModel,
    sport: MutableIntState,
    showEquipmentDialog: MutableState<Boolean>,
    equipmentId: MutableIntState,
    equipmentName: MutableState<String>
) {
    // Keyed on the sport value, the effect runs on first composition and again on each change,
    // cancelling the previous run; switching sport from 1 to 2 calls getEquipments(2).
    LaunchedEffect(sport.intValue) { viewModel.getEquipments(sport.intValue) }
    // Builds one item per entry in the current data list, so an empty list gives an empty menu.
    viewModel.getEquipmentState.value.data.forEach { equipment ->
        DropdownMenuItem(
            text = { EquipmentItemText(equipment) },
            onClick = { EquipmentSelection(showEquipmentDialog, equipmentId, equipment, equipmentName) },
            leadingIcon = { EquipmentItemIcon(equipment, equipmentId) }
        )
    }
}
