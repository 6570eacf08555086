/*
 * Each call inverts the wrapped subscribe flag, ignoring the Boolean argument it is given.
 */
package com.gardavan.avajp.screens

import androidx.compose.runtime.MutableState

private class AllowSubscribeToggleAlt(listener: MutableState<Boolean>) : (Boolean) -> Unit {
    private val allowSubscribe = listener

    override fun invoke(p1: Boolean) {
        allowSubscribe.value = !allowSubscribe.value
    }
}
