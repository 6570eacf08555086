/*
 * Hides the caption dialog by setting the shared showCaptionDialog flag to false.
 */
package com.gardavan.avajp.screens

import androidx.compose.runtime.MutableState

internal class CloseCaptionDialogAction(private val showCaptionDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showCaptionDialog.value = false
    }
}
