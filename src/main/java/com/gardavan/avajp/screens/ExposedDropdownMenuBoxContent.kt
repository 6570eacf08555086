package com.gardavan.avajp.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.gardavan.avajp.MainViewModel
import com.gardavan.avajp.R
import com.gardavan.avajp.utils.ErrorBox

/**
 * Holds dropdown state shared with the caller, which reads and writes these same State objects.
 */
class ExposedDropdownMenuBoxContent(
    private val equipmentName: MutableState<String>,
    private val allowSave: MutableState<Boolean>,
    private val showEquipmentDialog: MutableState<Boolean>,
    private val mainViewModel: MainViewModel,
    private val sport: MutableIntState,
    private val equipmentId: MutableIntState
) {
    @Composable
    operator fun invoke(exposedDropdownMenuBoxScope: ExposedDropdownMenuBoxScope) {
            // Read-only with a no-op onValueChange, so the text changes only through a menu
            // selection.
            OutlinedTextField(
                value = equipmentName.value,
                onValueChange = { },
                modifier = with(exposedDropdownMenuBoxScope) {
                    // The PrimaryEditable anchor ties the menu's position and expand toggle to
                    // this field.
                    Modifier
                        .menuAnchor(
                            type = MenuAnchorType.PrimaryEditable,
                            enabled = true
                        )
                        .padding(
                            horizontal = 8.dp
                        )
                        .fillMaxWidth()
                },

                enabled = allowSave.value,
                readOnly = true,
                label = {
                    EquipmentFieldLabel()
                },
                trailingIcon = {
                    EquipmentDropdownIcon(showEquipmentDialog)
                },
                shape = CircleShape
            )

            // Equipments
            exposedDropdownMenuBoxScope.ExposedDropdownMenu(
                expanded = showEquipmentDialog.value,
                onDismissRequest = { DismissEquipmentDialog(showEquipmentDialog) },
                modifier = Modifier.fillMaxWidth()
            ) {
                // An error code of 0 marks a finished load that succeeded; null means no result
                // has arrived yet.
                if (!mainViewModel.getEquipmentState.value.isLoading && mainViewModel.getEquipmentState.value.error != null && mainViewModel.getEquipmentState.value.error == 0) {
                    if (mainViewModel.getEquipmentState.value.data.isNotEmpty()) {
                        mainViewModel.getEquipmentState.value.data.forEach { equipment ->
                            DropdownMenuItem(
                                text = {
                                    EquipmentItemText(equipment)
                                },
                                onClick = remember(showEquipmentDialog, equipmentId, equipment, equipmentName) {
                                    {
                                        // The remember keys rebuild this click lambda whenever the
                                        // item or any target state changes.
                                        EquipmentSelection(
                                            showEquipmentDialog,
                                            equipmentId,
                                            equipment,
                                            equipmentName
                                        )
                                    }},
                                leadingIcon = {
                                    EquipmentItemIcon(equipment, equipmentId)
                                }
                            )
                        }
                    } else {
                        // A successful load with an empty list shows a message instead of menu
                        // items.
                        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            Text(stringResource(id = R.string.error_no_equipment))
                        }
                    }
                } else if (!mainViewModel.getEquipmentState.value.isLoading && mainViewModel.getEquipmentState.value.error != null && mainViewModel.getEquipmentState.value.error != 0) {
                    // A non-zero error is used as a string resource id; the branch's null check
                    // keeps the !! from throwing.
                    ErrorBox(
                        stringResource(id = mainViewModel.getEquipmentState.value.error!!)
                    )
                } else {
                    // Reached while loading or while error is still null; each composition of this
                    // branch issues the request for the current sport.
                    mainViewModel.getEquipments(sport.intValue)
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator()
                    }
                }
            }
    }
}
