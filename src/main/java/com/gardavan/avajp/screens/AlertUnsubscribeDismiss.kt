/*
 * Function object whose every call simply forwards to the dismiss callback.
 */
package com.gardavan.avajp.screens

internal class AlertUnsubscribeDismiss(
    private val onDismissRequest: () -> Unit
) : () -> Unit {
    override operator fun invoke() {
                onDismissRequest()
            }
}
