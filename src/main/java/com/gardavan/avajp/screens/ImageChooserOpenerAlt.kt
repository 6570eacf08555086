/*
 * Each call sets the wrapped chooser flag to true; nothing in this class resets it.
 */
package com.gardavan.avajp.screens

import androidx.compose.runtime.MutableState

private class ImageChooserOpenerAlt(listener: MutableState<Boolean>) : () -> Unit {
    private val openImageChooser = listener

    override fun invoke() {
        openImageChooser.value = true
    }
}
