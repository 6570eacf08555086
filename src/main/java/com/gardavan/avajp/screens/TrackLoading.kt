package com.gardavan.avajp.screens

import android.content.Context
import android.util.Log

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import com.gardavan.avajp.utils.readMultiTrackPoint
import com.utsman.osmandcompose.CameraState

import org.osmdroid.util.GeoPoint

/**
 * Each session in "<start>.json" becomes a separate GeoPoint list; the camera is then centered on
 * the first point.
 */
fun loadTrackPoints(
    context: Context, start: MutableLongState,
    pointsTrack: MutableState<List<List<GeoPoint>>>, cameraState: CameraState
) {
    val pointsFromFile =
        readMultiTrackPoint(context, "${start.longValue}.json")
    Log.d("track", "Read track file")
    val pointos = mutableListOf<MutableList<GeoPoint>>()
    var sessionNumber = 0
    for (session in pointsFromFile) {
        // Adding at sessionNumber appends, since it always equals pointos.size here.
        pointos.add(sessionNumber, mutableListOf())
        session.forEach { trackPoint ->
            pointos[sessionNumber].add(GeoPoint(trackPoint.lat, trackPoint.lon))
        }
        sessionNumber += 1
    }
    pointsTrack.value = pointos
    Log.d("track", "Make geoPoints: ${pointsTrack.value.size}")
    // Needs at least one non-empty session, or [0][0] throws.
    cameraState.geoPoint.latitude = pointsTrack.value[0][0].latitude
    cameraState.geoPoint.longitude = pointsTrack.value[0][0].longitude
}
