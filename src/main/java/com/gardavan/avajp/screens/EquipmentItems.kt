/*
 * Adds one lazy list row per equipment item, each with an edit/delete row and a divider below it.
 * Editing copies that item's values into the shared form state, so the form opens already filled
 * in.
 */
package com.gardavan.avajp.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.gardavan.avajp.GetEquipmentState
import com.gardavan.avajp.MainViewModel
import com.gardavan.avajp.utils.OneEquipment

internal fun LazyListScope.EquipmentItems(
    viewModel: MainViewModel,
    showForm: MutableState<Boolean>,
    name: MutableState<String>,
    description: MutableState<String>,
    sport: MutableIntState,
    weightG: MutableIntState,
    equipmentId: MutableIntState,
) {
    // Only valid once the equipment state is a GetEquipmentState; any other type makes this cast
    // throw.
    val equipments = (viewModel.getEquipmentState.value as GetEquipmentState).data
    equipments.forEach { equipment ->
        item {
            // onEdit stores the callback's id as equipmentId and copies name, description, sport
            // and weight into the form fields. Delete goes straight to the view model.
            OneEquipment(
                equipment = equipment,
                onEdit = { id ->
                    showForm.value = true
                    name.value = equipment.name
                    description.value = equipment.description
                    sport.intValue = equipment.sport
                    weightG.intValue = equipment.weight
                    equipmentId.intValue = id
                },
                onDelete = viewModel::deleteEquipment,
            )
            HorizontalDivider()
        }
    }
}
