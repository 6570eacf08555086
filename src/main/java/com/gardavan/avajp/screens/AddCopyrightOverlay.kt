package com.gardavan.avajp.screens

import android.content.Context
import com.utsman.osmandcompose.OverlayManagerState
import org.osmdroid.views.overlay.CopyrightOverlay

internal class AddCopyrightOverlay(
    private val context: Context,
    private val overlayManagerState: OverlayManagerState,
) : () -> Unit {
    /**
     * Every call adds a fresh overlay, so two calls stack two overlays.
     */
    override fun invoke() {
        val copyrightOverlay = CopyrightOverlay(context)
        overlayManagerState.overlayManager.add(copyrightOverlay)
    }
}
