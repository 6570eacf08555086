/*
 * Handles a click on one sport entry that carries its SportData.
 */
package com.gardavan.avajp.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.gardavan.avajp.MainViewModel
import com.gardavan.avajp.data.SportData

/**
 * Picks the sport of this menu item and closes the menu. With a token, the chosen equipment is
 * reset and the equipment list is loaded again for the new sport.
 */
internal class ImportFileSportItemClick(
    private val expanded: MutableState<Boolean>,
    private val sport: MutableIntState,
    private val data: SportData,
    private val mainViewModel: MainViewModel,
    private val equipmentId: MutableIntState,
    private val equipmentName: MutableState<String>,
    private val equipmentNoSelected: String
) : () -> Unit {
    override fun invoke() {
        expanded.value = false
        // The sport is stored before the reload, so getEquipments receives the new id and not the
        // old one.
        sport.intValue = data.sportId
        if (mainViewModel.mySettings.token != "") {
            // Clearing the equipment first keeps an item from the old sport from staying selected
            // against the new sport's list.
            equipmentId.intValue = 0
            equipmentName.value = equipmentNoSelected
            mainViewModel.getEquipments(sport.intValue)
        }
    }
}
