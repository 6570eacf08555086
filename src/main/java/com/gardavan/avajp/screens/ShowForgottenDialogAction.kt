/*
 * Zero-argument callback that sets the shared showForgottenDialog flag true; it stays true until
 * other code resets it.
 */
package com.gardavan.avajp.screens

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Lambda

class ShowForgottenDialogAction (private val showForgottenDialog: MutableState<Boolean>): Lambda<Unit>(0),
(() -> Unit) {
    override fun invoke() {
        showForgottenDialog.value = true
    }
}
