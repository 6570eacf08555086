package com.gardavan.avajp.screens

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Lambda

/**
 * Hides the caption dialog by clearing its flag; calling it again changes nothing.
 */
internal class CloseCaptionDialogAction(showCaptionDialog: MutableState<Boolean>) : Lambda<Unit>(0), () -> Unit {
    private val showCaptionDialog: MutableState<Boolean>

    init {
        this.showCaptionDialog = showCaptionDialog
    }

    override fun invoke() {
        showCaptionDialog.value = false
    }
}
