package com.gardavan.avajp.screens

import android.content.Context
import android.location.Location
import android.util.Log

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.gardavan.avajp.data.TrackItem
import com.gardavan.avajp.utils.ChartElevation
import com.gardavan.avajp.utils.DetailFragmentData
import com.gardavan.avajp.utils.DetailPointsData
import com.gardavan.avajp.utils.getDetailsCircles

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
    val sessionPoints = mutableListOf<MutableList<GeoPoint>>()
    var sessionNumber = 0
    for (session in pointsFromFile) {
        // Adding at sessionNumber appends, since it always equals sessionPoints.size here.
        sessionPoints.add(sessionNumber, mutableListOf())
        session.forEach { trackPoint ->
            sessionPoints[sessionNumber].add(GeoPoint(trackPoint.lat, trackPoint.lon))
        }
        sessionNumber += 1
    }
    pointsTrack.value = sessionPoints
    Log.d("track", "Make geoPoints: ${pointsTrack.value.size}")
    // Needs at least one non-empty session, or [0][0] throws.
    cameraState.geoPoint.latitude = pointsTrack.value[0][0].latitude
    cameraState.geoPoint.longitude = pointsTrack.value[0][0].longitude
}

/**
 * Reads "<startTime>.json" of the track and publishes the map lines, the elevation chart and the
 * splits, then centres the camera on the first point. segmentPoints and hardStops are the working
 * lists of the segment being read; in each DetailPointsData the distance is the step from the
 * previous point and the time is the point's time, as the GPX reader of OSMap gives them.
 */
fun trackPointsLoader(
    context: Context, trackInfo: State<TrackItem>,
    pointsTrack: MutableState<List<List<GeoPoint>>>, pointsChart: MutableState<ChartElevation>,
    universalPoints: MutableState<List<List<DetailPointsData>>>, hardStops: MutableList<DetailPointsData>,
    detailsChart: MutableState<DetailFragmentData>, cameraState: CameraState, segmentPoints: MutableList<GeoPoint>
) {
    val pointsFromFile = readMultiTrackPoint(context, "${trackInfo.value.startTime}.json")
    if (pointsFromFile.isEmpty() || pointsFromFile[0].isEmpty()) return
    val lines = mutableListOf<List<GeoPoint>>()
    val details = mutableListOf<List<DetailPointsData>>()
    val elevations = mutableListOf<Float>()
    for (session in pointsFromFile) {
        segmentPoints.clear()
        hardStops.clear()
        var previous = session.firstOrNull() ?: continue
        session.forEach { point ->
            segmentPoints.add(GeoPoint(point.lat, point.lon))
            elevations.add(point.ele.toFloat())
            val step = FloatArray(1)
            Location.distanceBetween(previous.lat, previous.lon, point.lat, point.lon, step)
            hardStops.add(DetailPointsData(time = point.time, distance = step[0], elevation = point.ele.toFloat()))
            previous = point
        }
        lines.add(segmentPoints.toList())
        details.add(hardStops.toList())
    }
    pointsChart.value = ChartElevation(elevations.max(), elevations.min(), trackInfo.value.distance.toFloat() / 1000, elevations)
    universalPoints.value = details
    detailsChart.value = getDetailsCircles(details, 1000)
    cameraState.geoPoint = lines[0][0]
    pointsTrack.value = lines
}
