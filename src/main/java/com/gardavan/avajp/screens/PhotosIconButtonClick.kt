/*
 * Wraps a callback as a no-argument function object that just calls it.
 */
package com.gardavan.avajp.screens

internal class PhotosIconButtonClick(private val onClick: () -> Unit) : Function0<Unit> {
    override fun invoke() {
        onClick()
    }
}
