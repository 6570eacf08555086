/*
 * Builds a read-only equipment picker inside an exposed dropdown menu box. The text field shows
 * the selected name and serves as the menu's anchor. The shared showEquipmentDialog flag drives
 * the menu's visibility and is handed to both the trailing icon content and the dismiss action.
 * The menu's content is delegated to EquipmentList, which receives the view model along with the
 * sport, flag, id and name states.
 */
package com.gardavan.avajp.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.gardavan.avajp.MainViewModel
import com.gardavan.avajp.R

@OptIn(ExperimentalMaterial3Api::class)
internal class ManualAddEquipmentFieldContent(
    private val equipmentName: MutableState<String>,
    private val allowSave: MutableState<Boolean>,
    private val showEquipmentDialog: MutableState<Boolean>,
    private val mainViewModel: MainViewModel,
    private val sport: MutableIntState,
    private val equipmentId: MutableIntState
) {
    @Composable
    fun ExposedDropdownMenuBoxScope.Content() {
        // Read-only field; the equipment is picked from the dropdown menu below.
        OutlinedTextField(
            modifier = Modifier.menuAnchor(MenuAnchorType.PrimaryEditable, true).padding(horizontal = 8.dp).fillMaxWidth(),
            value = equipmentName.value,
            onValueChange = NoOpTextChange,
            enabled = allowSave.value,
            readOnly = true,
            label = { Text(stringResource(R.string.lbl_equipment)) },
            trailingIcon = trailingIconContent(showEquipmentDialog),
            shape = CircleShape
        )
        // remember, keyed on the showEquipmentDialog object, keeps one CloseEquipmentAction across
        // recompositions and creates a new one only if that state object changes.
        ExposedDropdownMenu(expanded = showEquipmentDialog.value, onDismissRequest = remember(showEquipmentDialog) { CloseEquipmentAction(showEquipmentDialog) }, modifier = Modifier.fillMaxWidth(), content = { EquipmentList(mainViewModel, sport, showEquipmentDialog, equipmentId, equipmentName) })
    }
}
