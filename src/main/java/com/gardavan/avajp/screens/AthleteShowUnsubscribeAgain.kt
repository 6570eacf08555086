/*
 * Has the same effect as AthleteShowUnsubscribe: each call sets the shared openUnsubscribe state
 * to true.
 */
package com.gardavan.avajp.screens

import androidx.compose.runtime.MutableState

internal class AthleteShowUnsubscribeAgain(
    private val openUnsubscribe: MutableState<Boolean>
) : () -> Unit {
    override operator fun invoke() {
        openUnsubscribe.value = true
    }
}
