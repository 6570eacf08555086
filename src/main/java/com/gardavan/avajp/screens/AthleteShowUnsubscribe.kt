/*
 * Sets the shared openUnsubscribe flag to true on every call and never resets it.
 */
package com.gardavan.avajp.screens

import androidx.compose.runtime.MutableState

internal class AthleteShowUnsubscribe(
    private val openUnsubscribe: MutableState<Boolean>
) : () -> Unit {
    override operator fun invoke() {
        openUnsubscribe.value = true
    }
}
