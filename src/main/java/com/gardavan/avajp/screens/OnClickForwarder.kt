/*
 * Wraps a click callback and calls it unchanged on each invocation.
 */
package com.gardavan.avajp.screens

private class OnClickForwarder(
    private val onClick: () -> Unit,
) : () -> Unit {

    override fun invoke() {
        onClick.invoke()
    }
}
