/*
 * Flips the shared expandedSport flag on every call and ignores the passed value, so the flag acts
 * as a toggle.
 */
package com.gardavan.avajp.screens

import androidx.compose.runtime.MutableState

@Suppress("AssignedValueIsNeverRead")
internal class ExpandedSportToggle(private val expandedSport: MutableState<Boolean>) :
    (Boolean) -> Unit {

    override fun invoke(expanded: Boolean) {
        expandedSport.value = !expandedSport.value
    }
}
