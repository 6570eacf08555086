package com.gardavan.avajp.screens

import androidx.compose.runtime.MutableState

// Flips the menu state on every expand request, whatever state was requested.
internal class ExpandedToggle(private val expandedVisible: MutableState<Boolean>) : (Boolean) -> Unit {
    /**
     * The requested value is ignored, so two calls in a row restore the original state.
     */
    override operator fun invoke(expanded: Boolean) { expandedVisible.value = !expandedVisible.value }
}
