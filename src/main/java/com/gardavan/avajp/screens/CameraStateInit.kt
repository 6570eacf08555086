/*
 * Centers the map camera at zoom 15 on the first point of the first track; an empty outer or inner
 * list throws.
 */
package com.gardavan.avajp.screens

import androidx.compose.runtime.MutableState

import com.utsman.osmandcompose.CameraProperty

import org.osmdroid.util.GeoPoint

class CameraStateInit(
    private val pointsTrack: MutableState<List<List<GeoPoint>>>,
) : (CameraProperty) -> Unit {
    override fun invoke(property: CameraProperty) {
        property.apply {
            zoom = 15.0
            geoPoint = pointsTrack.value[0][0]
        }
    }
}
