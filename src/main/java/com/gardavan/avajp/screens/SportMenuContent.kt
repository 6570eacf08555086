/*
 * Builds the items of a sport dropdown menu for a form that also tracks chosen equipment. A click
 * closes the menu through expanded and writes the sport. When the settings hold a non-empty token,
 * it also clears the equipment choice and asks mainViewModel for equipment of that sport. All
 * state is passed in by the caller, so these must be the same MutableState objects the surrounding
 * screen reads.
 */
package com.gardavan.avajp.screens

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Done
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import com.gardavan.avajp.MainViewModel
import com.gardavan.avajp.R
import com.gardavan.avajp.utils.Sports

class SportMenuContent(
    private val context: Context,
    private val expanded: MutableState<Boolean>,
    private val sport: MutableIntState,
    private val mainViewModel: MainViewModel,
    private val equipmentId: MutableIntState,
    private val equipmentName: MutableState<String>
) {

    @Composable
    operator fun invoke(scope: ColumnScope) {
        // stringResource is composable and cannot be called inside onClick, so the text is
        // resolved here first.
        val strEquipmentNoSelected = stringResource(R.string.equipment_no_selected)
        // Titles are read from context on each composition; the list's order is the menu order.
        val sports = Sports.getSportListTitle(context)
        // One menu item per sport. The check mark follows the sport stored in state, not the
        // clicked row.
        sports.forEach { item ->
            DropdownMenuItem(
                text = { Text(text = item.title, fontSize = 18.sp) },
                onClick = {
                    expanded.value = false
                    sport.intValue = item.sportId

                    // With a token, reset the chosen equipment and reload the list for the new sport
                    if (mainViewModel.mySettings.token != "") {
                        // An id of 0 together with the no-selection text is what this menu leaves
                        // as the equipment choice.
                        equipmentId.intValue = 0
                        equipmentName.value = strEquipmentNoSelected
                        // The sport was written above, so the fetch uses the newly chosen sport.
                        mainViewModel.getEquipments(sport.intValue)
                    }
                },
                leadingIcon = {
                    if (item.sportId == sport.intValue) Icon(Icons.Default.Done, contentDescription = "Selected")
                }
            )
        }
    }
}
