/*
 * Function object whose every call simply forwards to the confirmation callback.
 */
package com.gardavan.avajp.screens

internal class AlertUnsubscribeConfirm(
    private val onConfirmation: () -> Unit
) : () -> Unit {
    override operator fun invoke() {
                onConfirmation()
            }
}
