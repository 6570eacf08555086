/*
 * Flips the shared expandedAccess flag on every call and ignores the passed value, so the flag
 * acts as a toggle.
 */
package com.gardavan.avajp.screens

import androidx.compose.runtime.MutableState

@Suppress("AssignedValueIsNeverRead")
internal class ExpandedAccessToggle(
    private val expandedAccess: MutableState<Boolean>
) : (Boolean) -> Unit {

    override fun invoke(expanded: Boolean) {
        expandedAccess.value = !expandedAccess.value
    }
}
