/*
 * Snapshots the equipment form state into an EquipmentData and passes it to
 * MainViewModel.setEquipment when invoked, so it can serve directly as a click callback.
 */
package com.gardavan.avajp.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.gardavan.avajp.MainViewModel
import com.gardavan.avajp.data.EquipmentData

class SettingEquipmentsSave(
    private val equipmentId: MutableIntState,
    private val viewModel: MainViewModel,
    private val name: MutableState<String>,
    private val description: MutableState<String>,
    private val sport: MutableIntState,
    private val weightG: MutableIntState
) : () -> Unit {
    override fun invoke() {
        // An id of 0 is sent as a null id, while the EquipmentData itself still carries the raw 0.
        viewModel.setEquipment(
            if (equipmentId.intValue == 0) null else equipmentId.intValue,
            EquipmentData(
                equipment_id = equipmentId.intValue,
                name = name.value,
                description = description.value,
                sport = sport.intValue,
                weight = weightG.intValue
            )
        )
    }
}
