/*
 * Invoking it sets the shared refreshing state to true; it never sets it back.
 */
package com.gardavan.avajp.screens

import androidx.compose.runtime.MutableState

internal class ChallengeRefreshAction(private val refreshing: MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() {
        refreshing.value = true
    }
}
