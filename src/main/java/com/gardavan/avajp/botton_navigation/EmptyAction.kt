/*
 * Shared no-argument callback that does nothing, for places that require a handler.
 */
package com.gardavan.avajp.botton_navigation

object EmptyAction : () -> Unit {
    override fun invoke() {

    }
}
