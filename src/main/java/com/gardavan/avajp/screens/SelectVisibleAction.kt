/*
 * Handles a menu row click. It closes the dropdown first, then stores the row's index as the
 * current selection in the shared index state.
 */
package com.gardavan.avajp.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class SelectVisibleAction(
    private val expandedAccess: MutableState<Boolean>,
    private val visible: MutableIntState,
    private val value: Int,
) : () -> Unit {
    override fun invoke() {
        expandedAccess.value = false
        visible.intValue = value
    }
}
