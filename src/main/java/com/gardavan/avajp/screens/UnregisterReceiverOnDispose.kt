/*
 * Disposal result for a Compose effect that unregisters the given receiver from the given context
 * when the effect leaves composition.
 */
package com.gardavan.avajp.screens

import android.content.BroadcastReceiver
import android.content.Context

import androidx.compose.runtime.DisposableEffectResult

class UnregisterReceiverOnDispose(
    private val context: Context,
    private val receiver: BroadcastReceiver
) : DisposableEffectResult {
    override fun dispose() {
        // Android throws IllegalArgumentException if this receiver is not registered on the
        // context.
        context.unregisterReceiver(receiver)
    }
}
