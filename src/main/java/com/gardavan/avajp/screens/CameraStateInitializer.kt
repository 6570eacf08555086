/*
 * Starts the map camera at zoom 15, centered on the first point of the first track in the shared
 * track state.
 */
package com.gardavan.avajp.screens

import androidx.compose.runtime.MutableState
import com.utsman.osmandcompose.CameraProperty
import org.osmdroid.util.GeoPoint

/**
 * A [camera state][CameraState] initializer callback for [rememberCameraState].
 */
internal class CameraStateInitializer(
    val pointsTrack: MutableState<List<List<GeoPoint>>>
) : (CameraProperty) -> Unit {
    override fun invoke(camera: CameraProperty) {
        camera.zoom = 15.0
        // At least one track with at least one point is required, or indexing throws.
        camera.geoPoint = pointsTrack.value[0][0]
    }
}
