/*
 * Sets the shared openImageChooser flag to true; repeated calls leave it true.
 */
package com.gardavan.avajp.screens

import androidx.compose.runtime.MutableState

internal class OpenImageChooser(private val openImageChooser: MutableState<Boolean>) : () -> Unit
{
    override fun invoke() {
        openImageChooser.value = true
    }
}
