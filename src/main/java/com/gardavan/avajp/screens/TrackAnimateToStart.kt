/*
 * Moves the map camera to the first point of the first track segment, which must exist and hold at
 * least one point.
 */
package com.gardavan.avajp.screens

import androidx.compose.runtime.MutableState
import com.utsman.osmandcompose.CameraState
import org.osmdroid.util.GeoPoint

internal class TrackAnimateToStart(
    private val cameraState: CameraState,
    private val pointsTrack: MutableState<List<List<GeoPoint>>>,
) : () -> Unit {
    override fun invoke() {
        cameraState.animateTo(pointsTrack.value[0][0])
    }
}
