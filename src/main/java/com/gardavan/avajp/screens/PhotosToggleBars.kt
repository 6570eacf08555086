/*
 * Flips the shared showBars flag on each call, toggling it between true and false.
 */
package com.gardavan.avajp.screens

import androidx.compose.runtime.MutableState

internal class PhotosToggleBars(private val showBars: MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() {
        showBars.value = !showBars.value
    }
}
