package com.gardavan.avajp.screens

import androidx.compose.runtime.MutableState

/**
 * Flips the shared flag on each call; the passed Boolean is ignored.
 */
private class AllowSubscribeToggle(listener: MutableState<Boolean>) : (Boolean) -> Unit {
    private val allowSubscribe = listener

    override fun invoke(p1: Boolean) {
        // Flips from the stored state, so two calls restore the original value.
        allowSubscribe.value = !allowSubscribe.value
    }
}
