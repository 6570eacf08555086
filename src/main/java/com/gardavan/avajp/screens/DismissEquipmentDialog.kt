/*
 * Sets the shared dialog-visibility state to false whenever it is called as a no-argument
 * callback.
 */
package com.gardavan.avajp.screens

import androidx.compose.runtime.MutableState

class DismissEquipmentDialog(
    private val showEquipmentDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showEquipmentDialog.value = false
    }
}
