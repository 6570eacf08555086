/*
 * Shows one activity's GPS track on an OpenStreetMap view, with an elevation chart and timed-point
 * details in a bottom sheet. The screen first gets a GPX file for the activity. It downloads the
 * file when none is stored and a token is set, and otherwise reads the stored file. Both paths end
 * with parserGPX writing its result into the gpxData state. Once gpxData holds segments, the
 * composable rebuilds the polyline points, elevation range, elevation list and timed detail points
 * into remembered states, which the map, the buttons and the sheet read. A progress indicator
 * shows until the track points exist.
 */
package com.gardavan.avajp.screens

import android.content.Context
import android.location.Location
import android.util.Log
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.gardavan.avajp.data.SettingsData
import com.gardavan.avajp.repository.DataStoreManager
import com.gardavan.avajp.repository.RetrofitHelper
import com.gardavan.avajp.utils.ChartElevation
import com.gardavan.avajp.utils.DetailFragmentData
import com.gardavan.avajp.utils.DetailPointsData
import com.gardavan.avajp.utils.StorageUtil
import com.gardavan.avajp.utils.getDetailsCircles
import com.utsman.osmandcompose.OpenStreetMap
import com.utsman.osmandcompose.rememberCameraState
import com.utsman.osmandcompose.rememberOverlayManagerState
import io.ticofab.androidgpxparser.parser.GPXParser
import io.ticofab.androidgpxparser.parser.domain.Gpx
import io.ticofab.androidgpxparser.parser.domain.TrackSegment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.osmdroid.util.GeoPoint
import org.xmlpull.v1.XmlPullParserException
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OSMap (
    activityId: Int? = null,
    title: String = "None",
    distance: Float? = 0f,
    onClick: () -> Unit
){
    val context = LocalContext.current
    // The first frames see the SettingsData() defaults, until the stored settings are collected.
    val currentSettings = DataStoreManager(context = context).settings.collectAsState(
        SettingsData())
    // Hand-off from the IO coroutines to the UI: assigning it triggers a recomposition, which runs
    // the parsing block below.
    val gpxData = remember { mutableStateOf(GpxParseResult()) }
    // Holds one GeoPoint list per segment, at the same index as the segment in gpxData.tracks.
    val pointsTrack = remember {
        mutableStateOf<List<List<GeoPoint>>>(emptyList())
    }
    // The chart starts with a zero range and the passed distance, with null taken as 0.
    val pointsChart = remember {
        mutableStateOf(
            ChartElevation(
                max = 0f,
                min = 0f,
                distance = distance ?: 0f,
                points = emptyList()
            )
        )
    }
    // Starts at 1000 and is handed to the bottom sheet.
    val detailsFragmentLength = remember {
        mutableIntStateOf(1000)
    }
    // Holds per-segment lists of timed points for the sheet, aligned with the segments.
    val universalPoints = remember{
        mutableStateOf(emptyList<List<DetailPointsData>>())
    }

    val detailsChart = remember {
        mutableStateOf(DetailFragmentData())
    }

    /**
    * Manager state OSM
    * */
    val overlayManagerState = rememberOverlayManagerState()

    /**
     * Set state bottomSheet
     * */
    var openBottomSheet by remember { mutableStateOf(false) }
    // Its isVisible flag hides the information button while the sheet is showing.
    val bottomSheetState = rememberModalBottomSheetState()

    /**
     * Read or dowload Activity GPX
     * */
    if (activityId == null) {
        // With no activity there is nothing to load, so the screen hands control back through
        // onClick and draws nothing.
        onClick.invoke()
        return
    }
    // Downloads only when no GPX is stored and a token is set. While the token is still the
    // default, a missing file takes the else branch, whose read fails with error 2. A later
    // recomposition that flips this condition enters the other branch, and that branch's
    // LaunchedEffect then starts on its own.
    if (!StorageUtil.checkActivityGPX(objectId = activityId!!, context = context) &&
        currentSettings.value.token != ""
    ) {
        // The null key makes the effect run once for each time this branch enters the composition.
        // The download runs on the IO dispatcher and reports only through gpxData.
        LaunchedEffect(key1 = null) {
            CoroutineScope(Dispatchers.IO).launch {
                fetchActivityGpx(   currentSettings = currentSettings,
                    activityId =  activityId,
                    context = context,
                    gpxData = gpxData)
            }
        }
    }
    else {
        // This branch is also taken when the file is missing and no token is set. The parse then
        // returns no tracks, and the spinner stays.
        Log.e("track", "Track exist. reading")
        LaunchedEffect(key1 = null) {
            CoroutineScope(Dispatchers.IO).launch {
                loadLocalActivityGpx(gpxData, context, activityId)
            }
        }
    }

    /**
     * Parse GPX data activity
     * */
    if (gpxData.value.tracks.isNotEmpty()) {
        val points: MutableList<MutableList<GeoPoint>> = arrayListOf()
        var points_chart = emptyList<Float>().toMutableList()
        // Seeded from the first point of the first segment. parserGPX leaves out segments without
        // points, so index 0 exists here.
        var maxY: Double? = gpxData.value.tracks[0].trackPoints[0].elevation
        var minY: Double? = gpxData.value.tracks[0].trackPoints[0].elevation
        // Gets one entry per segment, so universalPoints can be indexed like pointsTrack.
        var temp_result_details = mutableListOf<List<DetailPointsData>>()
        // Each segment starts this list afresh, so its snapshot holds only its own timed points.
        var temp_details = mutableListOf<DetailPointsData>()

        /**
         * Read track segments
         * */
        gpxData.value.tracks.forEachIndexed { index, trackSegment ->
            temp_details = mutableListOf()
            // The index counts up from 0, so adding at index is the same as appending.
            points.add(index, mutableListOf())
            // Placeholder keeps the detail list index-aligned with the segments; it stays empty if
            // the segment has no timed point.
            temp_result_details.add(index, mutableListOf())

            // Each segment restarts from its own first point, so that point gets a step of 0 m and
            // no distance spans two segments.
            var locationA = Location("locationA").apply {
                latitude = trackSegment.trackPoints[0].latitude
                longitude = trackSegment.trackPoints[0].longitude
                altitude = trackSegment.trackPoints[0].elevation

            }

            /**
            * read track points
            * */
            trackSegment.trackPoints.forEach { point ->
                points[index].add(GeoPoint(point.latitude, point.longitude))

                // The minimum and maximum are taken over every segment together, not per segment.
                if (point.elevation < minY!!) {
                    minY = point.elevation
                }
                if (point.elevation > maxY!!) {
                    maxY = point.elevation
                }

                // Elevations from all segments are joined in order, with no marker where a segment
                // ends.
                points_chart.add(point.elevation.toFloat())
                val locationB = Location("locationA").apply {
                    latitude = point.latitude
                    longitude = point.longitude
                    altitude = point.elevation
                }
                // This is the step from the previous point, not a running total. Three points 100
                // m apart give 0, 100 and 100. Inside this lambda it hides the distance parameter.
                val distance = locationA.distanceTo(locationB)

                // Only points with a time become details. Time is in whole seconds with the
                // remainder dropped, so 90,500 ms becomes 90.
                point.time?.let {
                    DetailPointsData(
                        time = (point.time!!.millis / 1000).toInt(),
                        distance = distance,
                        elevation = point.elevation.toFloat(),
                    )
                }?.let {
                    temp_details.add(
                        it
                    )
                }
                // Moves the previous point forward so the next step is measured from this point.
                locationA = locationB
            }
            // A segment with no timed point keeps its empty placeholder.
            if (temp_details.isNotEmpty()) {
                temp_result_details[index] = temp_details.toList()
            }
        }

        // The chart distance comes from the caller's distance parameter, not from the summed
        // steps.
        pointsChart.value = ChartElevation(
            max = maxY!!.toFloat(),
            min = minY!!.toFloat(),
            distance = distance ?: 0F,
            points = points_chart
        )
        // A non-empty value switches the Scaffold content from the spinner to the map.
        pointsTrack.value = points

        /**
         * Save readed result
         * */
        universalPoints.value = temp_result_details.toList()
        // Gets the timed points of all segments with a fragment length of 1000. The result is
        // shown in the bottom sheet.
        detailsChart.value = getDetailsCircles(
            pointsData = temp_result_details.toList(),
            1000
        )
    }

    Scaffold (
        topBar = {
            TopAppBar(
                title = {
                    Text(title)
                },
                navigationIcon = {
                    IconButton(onClick = onClick) {
                        // The back arrow calls the same onClick that a null activityId calls.
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                },
                actions = {
                }
            )
        }
    ){ innerPadding ->
        if (pointsTrack.value.isNotEmpty()) {
            /**
            * Draw map
            * */
            val cameraState = rememberCameraState {
                // The initial camera is taken from the track points. The block runs only when the
                // camera state is first created.
                CameraStateInit(pointsTrack = pointsTrack)(this)
            }

                OpenStreetMap(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(innerPadding),
                    cameraState = cameraState,
                    overlayManagerState = overlayManagerState,
                    onFirstLoadListener = {
                        AddCopyrightOverlay(
                            context, overlayManagerState
                        )()
                    },

                    content = { TrackPolylines(pointsTrack = pointsTrack)(this)
                    }
                )
            // The Box lies over the map and stacks the buttons at the top-end corner.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(innerPadding),
                contentAlignment = Alignment.TopEnd
            ){
                Column (modifier = Modifier.padding(6.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // Moves the camera to the start of the track, and the next button moves it to
                    // the end.
                    FloatingActionButton(onClick = {
                        TrackAnimateToStart(
                            cameraState = cameraState,
                            pointsTrack = pointsTrack
                        )()
                    }
                    ) {
                        TrackMapIcons.toStartIcon()
                    }
                    Spacer( modifier = Modifier.height(10.dp))
                    FloatingActionButton(onClick = {
                        TrackAnimateToEnd(
                            pointsTrack = pointsTrack,
                            cameraState = cameraState
                        )()
                    }
                    ) {
                        TrackMapIcons.toEndIcon()
                    }
                    Spacer( modifier = Modifier.height(10.dp))
                    // While the sheet is visible the button is removed, so it can't be pressed
                    // again.
                    if(!bottomSheetState.isVisible) {
                        FloatingActionButton(onClick = {
                            openBottomSheet = true
                        }
                        ) {
                            TrackMapIcons.informationIcon()
                        }
                    }
                }
            }

            /**
            * Закрывашка
            * */
            val scrollState = rememberScrollState()
            // Set by the information button and cleared on dismiss, so the sheet is in the
            // composition only while it is open.
            if (openBottomSheet){
                ModalBottomSheet(
                    onDismissRequest = { openBottomSheet = false },
                    sheetState = bottomSheetState
                ) {
                    // The sheet gets the chart, the details, the fragment length and the
                    // per-segment points built above.
                    OSMapBottomSheetContent(scrollState = scrollState,
                        bottomSheetState = bottomSheetState,
                        pointsChart = pointsChart,
                        detailsChart = detailsChart,
                        distance = distance,
                        detailsFragmentLength = detailsFragmentLength,
                        universalPoints = universalPoints
                    )
                }
            }
        }
        else{
            // The spinner also stays when a download or parse fails, because the derived states
            // are only filled when tracks exist.
            Box (modifier = Modifier.fillMaxSize(), Alignment.Center) {
                CircularProgressIndicator()
            }
        }
    }
}

/**
 * Reads filesDir/<path>/gpx/<objectId>.gpx and returns its segments that hold points, from all
 * tracks, flattened in file order. Error is set to 1 when the parser returns null, 2 when the file
 * can't be read, 3 on malformed XML; any other exception propagates.
 */
fun parserGPX (context: Context, objectId: Int?, path: String = "activity") : GpxParseResult {
    val parser = GPXParser()
    val activityGpx = GpxParseResult()

    try {
        // With the default path this resolves to filesDir/activity/gpx/.
        val gpxDir: String = context.filesDir.path + File.separator + path + File.separator + "gpx" + File.separator
        // The whole file is read into memory. A missing file throws FileNotFoundException, an
        // IOException, which gives error 2.
        val result = File(File(gpxDir), "$objectId.gpx").readText().toByteArray()
        val parsedGPX: Gpx?

        parsedGPX = parser.parse(
            ByteArrayInputStream(result)
        )

        /** Проверка объекта */
        if ((parsedGPX) == null) {
            // On error 1, tracks are not assigned.
            activityGpx.error = 1

        } else {
            // Segments from every track go into one list, so track boundaries are lost. A segment
            // without points is left out, as the screens read each segment's first point.
            var segments: MutableList<TrackSegment> = mutableListOf()
            // Track names are logged only.
            parsedGPX.tracks.forEach { track ->
                Log.d("track", "Name: ${track.trackName}")
                track.trackSegments.forEach { trackSegment ->
                    if (trackSegment.trackPoints.isNotEmpty()) segments.add(trackSegment)
                }
            }
            // Stores a read-only copy of the collected segments.
            activityGpx.tracks = segments.toList()
        }
    } catch (e: IOException) {
        Log.e("track", "Error read file: $e")
        e.printStackTrace()
        activityGpx.error = 2
    } catch (e: XmlPullParserException) {
        Log.e("track", "Error parse: $e")
        e.printStackTrace()
        activityGpx.error = 3
    }
    // When an error code is set, tracks keep their initial value.
    return activityGpx
}

/**
 * Downloads the activity's GPX into files/activity/gpx/<activityId>.gpx, then reads it into gpxData.
 */
suspend fun fetchActivityGpx(
    currentSettings: State<SettingsData>, activityId: Int, context: Context,
    gpxData: MutableState<GpxParseResult>
) {
    try {
        // The stored token is sent with every download request.
        val response = RetrofitHelper.getGpxService().getActivityGPX(currentSettings.value.token, activityId)
        if (response.isSuccessful) {
            // With a null body, nothing is written and gpxData stays unchanged.
            response.body()?.let {
                // The file is read back only when the write reports success, so gpxData is filled
                // from storage and not from the response directly.
                if (StorageUtil.writeActivityGpx(context, activityId, it)) loadLocalActivityGpx(gpxData, context, activityId)
            }
        } else response.errorBody()?.close()
    } catch (e: Exception) {
        // Every exception, network or storage, ends here, so callers never see a failure apart
        // from the spinner staying.
        Log.e("track", "Error load activity GPX: $e")
    }
}

// Reads the stored files/activity/gpx/<activityId>.gpx into gpxData.
fun loadLocalActivityGpx(gpxData: MutableState<GpxParseResult>, context: Context, activityId: Int) {
    // The state is replaced whole, so observers recompose once with the new result, even when it
    // carries an error.
    gpxData.value = parserGPX(context, activityId)
}
