/*
 * Draws a sport picker inside an exposed dropdown menu box. A read-only text field shows the
 * chosen sport's title, and a menu lists every sport from Sports. The state it reads and writes is
 * held in MutableState holders passed in by the caller, so writes here recompose every other
 * reader of that state. Choosing an item closes the menu and stores the sport id. When the view
 * model's settings hold a non-empty token, it also clears the chosen equipment and asks the view
 * model for that sport's equipment.
 */
package com.gardavan.avajp.screens

import androidx.compose.material3.ExperimentalMaterial3Api
import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Done
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gardavan.avajp.MainViewModel
import com.gardavan.avajp.R
import com.gardavan.avajp.utils.Sports

@OptIn(ExperimentalMaterial3Api::class)
class DropdownMenuBoxContent(
    private val context: Context,
    private val sport: MutableIntState,
    private val allowSave: MutableState<Boolean>,
    private val expanded: MutableState<Boolean>,
    private val mainViewModel: MainViewModel,
    private val equipmentId: MutableIntState,
    private val equipmentName: MutableState<String>
) {
    /**
     * Takes the box scope because menuAnchor and ExposedDropdownMenu are only reachable as members
     * of ExposedDropdownMenuBoxScope.
     */
    @Composable
    operator fun invoke(scope: ExposedDropdownMenuBoxScope) {
        with(scope) {
            // The title is recomputed on each recomposition from the current sport id, so the
            // field follows changes made by a menu click.
            val sportTitle: String = Sports.getSportTitle(context, sport.intValue)
            // The field ignores typing, since onValueChange is empty and readOnly is set. Its text
            // changes only through the sport state, and it is disabled while allowSave is false.
            OutlinedTextField(
                value = sportTitle,
                onValueChange = {},
                modifier = Modifier
                    .menuAnchor(MenuAnchorType.PrimaryEditable, true)
                    .padding(horizontal = 8.dp)
                    .fillMaxWidth(),
                enabled = allowSave.value,
                readOnly = true,
                label = { Text(stringResource(R.string.equipment_sport)) },
                trailingIcon = {
                    ExposedDropdownMenuDefaults.TrailingIcon(expanded.value)
                },
                shape = CircleShape
            )
            ExposedDropdownMenu(
                expanded = expanded.value,
                onDismissRequest = { expanded.value = false }
            ) {
                // stringResource is composable, so it is read here during composition. The onClick
                // lambda runs outside composition and could not call it.
                val noSelected = stringResource(R.string.equipment_no_selected)
                for (s in Sports.getSportListTitle(context)) {
                    DropdownMenuItem(
                        text = {
                            Text(
                                s.title,
                                fontSize = 18.sp
                            )
                        },
                        onClick = {
                            expanded.value = false
                            sport.intValue = s.sportId
                            // Equipment depends on the sport, so reset it when logged in
                            if (mainViewModel.mySettings.token != "") {
                                // The id is cleared to 0 and the label set to the placeholder
                                // before loading. This keeps equipment picked for the previous
                                // sport from staying selected.
                                equipmentId.intValue = 0
                                equipmentName.value = noSelected
                                mainViewModel.getEquipments(sport.intValue)
                            }
                        },
                        trailingIcon = {
                            if (s.sportId == sport.intValue) {
                                // The checkmark appears only on the item whose id equals the
                                // current sport, so at most one item carries it.
                                Icon(
                                    Icons.Default.Done,
                                    contentDescription = "Selected"
                                )
                            }
                        }
                    )
                }
            }
        }
    }
}
