/*
 * Flips the shared dialog-visibility state on every call.
 */
package com.gardavan.avajp.screens

import androidx.compose.runtime.MutableState

class EquipmentDialogToggle(
    private val showEquipmentDialog: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(expanded: Boolean) {
        // Ignores expanded, so the new value depends only on the current one.
        showEquipmentDialog.value = !showEquipmentDialog.value
    }
}
