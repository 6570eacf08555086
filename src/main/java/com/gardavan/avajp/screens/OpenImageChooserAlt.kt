/*
 * Sets the shared openImageChooser flag to true, with the same effect as OpenImageChooser.
 */
package com.gardavan.avajp.screens

import androidx.compose.runtime.MutableState

internal class OpenImageChooserAlt(private val openImageChooser: MutableState<Boolean>) : () -> Unit
{
    override fun invoke() {
        openImageChooser.value = true
    }
}
