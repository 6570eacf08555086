/*
 * Moves the map camera to the last point of the last track segment; it throws if the track or its
 * last segment is empty.
 */
package com.gardavan.avajp.screens

import androidx.compose.runtime.MutableState
import com.utsman.osmandcompose.CameraState
import org.osmdroid.util.GeoPoint

internal class TrackAnimateToEnd(
    private val pointsTrack: MutableState<List<List<GeoPoint>>>,
    private val cameraState: CameraState,
) : () -> Unit {
    override fun invoke() {
        val lastIndex = pointsTrack.value.lastIndex
        cameraState.animateTo(pointsTrack.value[lastIndex][pointsTrack.value[lastIndex].lastIndex])
    }
}
