/*
 * Flips the equipment dialog flag on each call and ignores the Boolean it is given.
 */
package com.gardavan.avajp.screens

import androidx.compose.runtime.MutableState

internal class EquipmentToggle(
    private val showEquipmentDialog: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        showEquipmentDialog.value = !showEquipmentDialog.value
    }
}
