/*
 * A callable that hides the bottom sheet by setting the shared open flag to false.
 */
package com.gardavan.avajp.screens

import androidx.compose.runtime.MutableState

internal class CloseBottomSheetAction(
    private val openBottomSheetDelegate: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        openBottomSheetDelegate.value = false
    }
}
