/*
 * Renders the equipment picker inside an ExposedDropdownMenuBox as a read-only anchor field plus a
 * menu whose body follows the view model's equipment load state. Content is an extension on
 * ExposedDropdownMenuBoxScope, so it must be called inside that box's lambda, where menuAnchor and
 * ExposedDropdownMenu are available. A finished load gives one radio-marked item per equipment,
 * and an empty list gives a message instead. A non-zero error gives its string. Any other state
 * asks for the list for the current sport and shows a spinner. Choosing an item closes the menu
 * and writes the id and name back into the caller's holders.
 */
package com.gardavan.avajp.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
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
 * Holds no state of its own; every selection is written back into the caller's MutableState
 * holders.
 */
class EquipmentDropdownContent(
    private val equipmentName: MutableState<String>,
    private val showEquipmentDialog: MutableState<Boolean>,
    private val mainViewModel: MainViewModel,
    private val sport: MutableIntState,
    private val equipmentId: MutableIntState,
) {

    @Composable
    @OptIn(ExperimentalMaterial3Api::class)
    fun ExposedDropdownMenuBoxScope.Content() {
        // Read-only, with a no-op onValueChange, so the text only changes through a menu
        // selection.
        OutlinedTextField(
            value = equipmentName.value,
            onValueChange = {},
            modifier = Modifier
                .menuAnchor(MenuAnchorType.PrimaryEditable, true)
                .padding(horizontal = 8.dp)
                .fillMaxWidth(),
            readOnly = true,
            label = { Text(stringResource(R.string.lbl_equipment)) },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = showEquipmentDialog.value) },
            shape = CircleShape,
        )
        // onDismissRequest is remembered with the holder as its key, so the same lambda instance
        // survives recompositions for as long as showEquipmentDialog is the same object.
        ExposedDropdownMenu(
            expanded = showEquipmentDialog.value,
            onDismissRequest = remember(showEquipmentDialog) {
                { showEquipmentDialog.value = false }
            },
            modifier = Modifier.fillMaxWidth(),
        ) {
            // An error of 0 means success; null or a loading state falls through to the last
            // branch.
            if (!mainViewModel.getEquipmentState.value.isLoading && mainViewModel.getEquipmentState.value.error == 0) {
                // An error of 0 with an empty data list is a finished load with nothing to choose.
                // It is rendered as a centred message rather than as an empty menu.
                if (mainViewModel.getEquipmentState.value.data.isNotEmpty()) {
                    mainViewModel.getEquipmentState.value.data.forEach {
                        // onClick is remembered per entry, keyed on the entry itself among others.
                        // A changed equipment entry therefore gets a new lambda that carries its
                        // own id and name.
                        DropdownMenuItem(
                            text = { Text(it.name) },
                            onClick = remember(showEquipmentDialog, equipmentId, it, equipmentName) {
                                {
                                    // The menu closes first, then the id is stored; that id
                                    // decides which radio button shows as selected.
                                    showEquipmentDialog.value = false
                                    equipmentId.intValue = it.equipment_id
                                    // The name is stored beside the id because the anchor field
                                    // displays equipmentName directly. It is never looked up from
                                    // the id.
                                    equipmentName.value = it.name
                                }
                            },
                            leadingIcon = {
                                RadioButton(selected = it.equipment_id == equipmentId.intValue, onClick = null)
                            },
                        )
                    }
                } else {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Text(stringResource(id = R.string.error_no_equipment))
                    }
                }
            } else if (!mainViewModel.getEquipmentState.value.isLoading && mainViewModel.getEquipmentState.value.error != null && mainViewModel.getEquipmentState.value.error != 0) {
                // A non-zero error is used as a string resource id; the branch condition
                // guarantees it is non-null.
                ErrorBox(stringResource(mainViewModel.getEquipmentState.value.error!!))
            } else {
                // Runs on every recomposition of this branch, either while loading or when the
                // error is still null.
                mainViewModel.getEquipments(sport.intValue)
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            }
        }
    }
}
