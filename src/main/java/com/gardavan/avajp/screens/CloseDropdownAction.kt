/*
 * Closes the dropdown by setting the shared expanded flag to false whenever invoked.
 */
package com.gardavan.avajp.screens

import androidx.compose.runtime.MutableState

internal class CloseDropdownAction(
    private val expandedAccess: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        expandedAccess.value = false
    }
}
