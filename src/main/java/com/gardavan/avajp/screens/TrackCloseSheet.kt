/*
 * Closes the track bottom sheet by clearing the shared open flag.
 */
package com.gardavan.avajp.screens

import androidx.compose.runtime.MutableState

internal class TrackCloseSheet(private val openBottomSheet: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        setTrackSheetOpen(openBottomSheet, false)
    }
}
