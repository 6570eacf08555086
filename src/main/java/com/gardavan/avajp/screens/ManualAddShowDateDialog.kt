/*
 * A callable that requests the date dialog by setting the shared showDateDialog flag to true.
 */
package com.gardavan.avajp.screens

import androidx.compose.runtime.MutableState

internal class ManualAddShowDateDialog(
    private val showDateDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showDateDialog.value = true
    }
}
