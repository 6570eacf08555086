/*
 * Shows a read-only outlined field that opens an exposed dropdown of equipment taken from the view
 * model's equipment state, with list, empty, error and loading cases; picking an item writes its
 * id and name into the caller's state holders and closes the menu. The class is invoked with the
 * box scope, while exposedDropdownMenuBoxContent returns a scope lambda for a plain string list
 * whose selection is kept as an index. Both share one pattern: the expanded flag drives the menu,
 * and the check mark compares each entry with the stored selection.
 */
package com.gardavan.avajp.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Done
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.Icon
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
import androidx.compose.ui.unit.sp

import com.gardavan.avajp.MainViewModel
import com.gardavan.avajp.R
import com.gardavan.avajp.data.EquipmentData
import com.gardavan.avajp.utils.ErrorBox

@OptIn(ExperimentalMaterial3Api::class)
class ExposedDropdownMenuBoxContent(
    private val equipmentName: MutableState<String>,
    private val allowSave: MutableState<Boolean>,
    private val showEquipmentDialog: MutableState<Boolean>,
    private val mainViewModel: MainViewModel,
    private val sport: MutableIntState,
    private val equipmentId: MutableIntState
) {
    /**
     * Needs the scope of an enclosing ExposedDropdownMenuBox, because menuAnchor and
     * ExposedDropdownMenu only exist on that scope.
     */
    @Composable
    operator fun invoke(exposedDropdownMenuBoxScope: ExposedDropdownMenuBoxScope) {
            // The field is read-only with an empty change handler, so its text only changes
            // through a menu selection; allowSave decides whether it can be used at all.
            OutlinedTextField(
                value = equipmentName.value,
                onValueChange = { },
                modifier = with(exposedDropdownMenuBoxScope) {
                    // Built inside with(scope) because menuAnchor is a scope member; the anchor
                    // ties the menu's position and width to this field.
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
                    EquipmentTrailingIcon(showEquipmentDialog)()
                },
                shape = CircleShape
            )

            // Equipments
            exposedDropdownMenuBoxScope.ExposedDropdownMenu(
                expanded = showEquipmentDialog.value,
                onDismissRequest = DismissEquipmentDialog(showEquipmentDialog),
                modifier = Modifier.fillMaxWidth()
            ) {
                // A finished load with error equal to 0 counts as success; an error of null, even
                // when loading is false, falls through to the loading branch.
                if (!mainViewModel.getEquipmentState.value.isLoading && mainViewModel.getEquipmentState.value.error != null && mainViewModel.getEquipmentState.value.error == 0) {
                    // A successful but empty list shows the no-equipment message instead of items.
                    if (mainViewModel.getEquipmentState.value.data.isNotEmpty()) {
                        mainViewModel.getEquipmentState.value.data.forEach { equipment ->
                            DropdownMenuItem(
                                text = {
                                    EquipmentItemText(equipment)
                                },
                                onClick = remember(showEquipmentDialog, equipmentId, equipment, equipmentName) {
                                    {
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
                        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            Text(stringResource(id = R.string.error_no_equipment))
                        }
                    }
                } else if (!mainViewModel.getEquipmentState.value.isLoading && mainViewModel.getEquipmentState.value.error != null && mainViewModel.getEquipmentState.value.error != 0) {
                    // A nonzero error is used directly as a string resource id.
                    ErrorBox(
                        stringResource(id = mainViewModel.getEquipmentState.value.error!!)
                    )
                } else {
                    // Reached while loading or while error is still null; getEquipments is called
                    // with the current sport id during this composition, and a spinner is shown
                    // meanwhile.
                    mainViewModel.getEquipments(sport.intValue)
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator()
                    }
                }
            }
    }
}

/**
 * Label text for the equipment field, read from string resources.
 */
@Composable
fun EquipmentFieldLabel() {
    Text(stringResource(R.string.text_activity_equipment))
}

/**
 * One menu row's text: the equipment name at 18sp.
 */
@Composable
fun EquipmentItemText(equipment: EquipmentData) {
    Text(equipment.name, fontSize = 18.sp)
}

/**
 * Stores the picked equipment's id and name and closes the menu.
 */
fun EquipmentSelection(
    showEquipmentDialog: MutableState<Boolean>,
    equipmentId: MutableIntState,
    equipment: EquipmentData,
    equipmentName: MutableState<String>
) {
    // All three writes go to caller-owned state, so the field text, the stored id and the menu's
    // expanded flag recompose together.
    showEquipmentDialog.value = false
    equipmentId.intValue = equipment.equipment_id
    equipmentName.value = equipment.name
}

/**
 * Only the equipment whose id matches the chosen one shows the check mark.
 */
@Composable
fun EquipmentItemIcon(equipment: EquipmentData, equipmentId: MutableIntState) {
    // The id comparison decides the check mark, so if the stored id matches no loaded equipment,
    // no row shows one.
    if (equipment.equipment_id == equipmentId.intValue)
        Icon(imageVector = Icons.Default.Done, contentDescription = "Selected")
}

/**
 * Returns a content lambda with the box scope as receiver, so callers can pass it straight to an
 * ExposedDropdownMenuBox; the choice is stored as an index into visibleList.
 */
@OptIn(ExperimentalMaterial3Api::class)
fun exposedDropdownMenuBoxContent(
    visibleText: MutableState<String>,
    allowSave: MutableState<Boolean>,
    expandedVisible: MutableState<Boolean>,
    visibleList : Array<String>,
    visible : MutableIntState
): @Composable (ExposedDropdownMenuBoxScope.() -> Unit) {
    return {
        OutlinedTextField(
            modifier = Modifier
                .menuAnchor(MenuAnchorType.PrimaryEditable, enabled = true) // Anchors the menu to this field
                .padding(horizontal = 8.dp)
                .fillMaxWidth(),
            readOnly = true,
            shape = CircleShape,
            enabled = allowSave.value,
            value = visibleText.value,
            onValueChange = { IgnoreStringChange(it) }, // No change
            label = { },
            trailingIcon = trailingIconContent(expandedVisible),
        )
        // The scope's ExposedDropdownMenu is called because the lambda's receiver is the box
        // scope.
        ExposedDropdownMenu(
            modifier = Modifier
                .fillMaxWidth().padding(10.dp),
            expanded = expandedVisible.value,
            onDismissRequest = remember(expandedVisible) { { expandedVisible.value = false } }
        ) {
            // The position in the array is the selection key, so reordering visibleList changes
            // what a stored index means.
            visibleList.forEachIndexed { index, text ->
                DropdownMenuItem(
                    text = {
                        Text(text.replaceFirstChar{it.uppercase()}, fontSize = 18.sp) // Display the option text
                    },
                    onClick = remember(visibleText, text, expandedVisible, visible, index) {
                        {
                            visibleText.value = text // Update the visible text
                            expandedVisible.value = false // Close the menu
                            // Storing the index lets the leading icon mark the row whose index
                            // equals visible.
                            visible.intValue = index
                        }
                    },
                    leadingIcon = {
                        if (index == visible.intValue)
                            Icon(imageVector = Icons.Default.Done, contentDescription = "Selected")
                    }
                )
            }
        }
    }
}
