/*
 * Hides the equipment form by setting its shared visibility flag to false.
 */
package com.gardavan.avajp.screens

import androidx.compose.runtime.MutableState

internal class HideFormAction(private val showForm: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showForm.value = false
    }
}
