/*
 * Hides the equipment dialog by setting its shared flag to false on each call.
 */
package com.gardavan.avajp.screens

import androidx.compose.runtime.MutableState

internal class CloseEquipmentAction(
    private val showEquipmentDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showEquipmentDialog.value = false
    }
}
