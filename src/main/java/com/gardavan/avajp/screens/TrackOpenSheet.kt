/*
 * Opens the track bottom sheet; the open and close actions both set the shared flag through
 * setTrackSheetOpen.
 */
package com.gardavan.avajp.screens

import androidx.compose.runtime.MutableState

internal class TrackOpenSheet(private val openBottomSheet: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        setTrackSheetOpen(openBottomSheet, true)
    }
}

internal fun setTrackSheetOpen(openBottomSheet: MutableState<Boolean>, open: Boolean) {
    openBottomSheet.value = open
}
