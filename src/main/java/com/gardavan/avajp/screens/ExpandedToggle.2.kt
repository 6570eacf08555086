package com.gardavan.avajp.screens

import androidx.compose.runtime.MutableState

private class ExpandedToggle(listener: MutableState<Boolean>) : (Boolean) -> Unit {
    private val expanded = listener

    override fun invoke(p1: Boolean) {
        // Flips from the stored state; the passed Boolean is ignored.
        expanded.value = !expanded.value
    }
}
