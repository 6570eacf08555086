/*
 * No-op function object: calling it has no effect and keeps no state.
 */
package com.gardavan.avajp.screens

internal class AlertUnsubscribeEmpty : () -> Unit {
    override operator fun invoke() {
    }
}
