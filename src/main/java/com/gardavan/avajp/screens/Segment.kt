/*
 * Shows one segment: its GPX track on a map, its distance, climb and descent, and a list of best
 * attempts. The composable asks the view model for segment info and separately fills the gpxData
 * state, either by reading a stored GPX file or by downloading it with the saved token and then
 * reading it. Both paths write gpxData from an IO coroutine, and the write triggers recomposition.
 * Each recomposition turns the parsed tracks into GeoPoint lists for the map, while
 * model.segmentStat decides whether the loading, error or content view is drawn.
 */
package com.gardavan.avajp.screens

import android.content.Context
import android.content.pm.ActivityInfo
import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.gardavan.avajp.MainViewModel
import com.gardavan.avajp.R
import com.gardavan.avajp.data.SegmentData
import com.gardavan.avajp.data.SettingsData
import com.gardavan.avajp.repository.RetrofitHelper
import com.gardavan.avajp.utils.ActivityParameter
import com.gardavan.avajp.utils.ErrorBox
import com.gardavan.avajp.utils.LockScreenOrientation
import com.gardavan.avajp.utils.Sports
import com.gardavan.avajp.utils.StorageUtil
import com.gardavan.avajp.utils.dateStringFormatter
import com.gardavan.avajp.utils.timerFormatter
import com.utsman.osmandcompose.OpenStreetMap
import com.utsman.osmandcompose.rememberCameraState
import com.utsman.osmandcompose.rememberOverlayManagerState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.osmdroid.util.GeoPoint
import java.util.Locale

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun Segment(
    segmentId: Int?,
    model: MainViewModel = viewModel(factory = MainViewModel.factory),
    openActivity: (Int) -> Unit,
    onClick: () -> Unit
) {
    // Without an id the screen draws nothing and calls onClick, the same callback the navigation
    // icon uses.
    if (segmentId == null) {
        onClick()
        return
    }
    val context = LocalContext.current
    // Holds one GeoPoint list per GPX track, so a file with two tracks is drawn as two polylines.
    val pointsTrack = remember { mutableStateOf<List<List<GeoPoint>>>(emptyList()) }
    val state = rememberOverlayManagerState()
    // Written by loadSegmentTrack or readSegmentTrack off the main thread; the new value
    // recomposes this function and feeds the conversion below.
    var gpxData = remember {  mutableStateOf(GpxParseResult()) }
    LockScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
    // With a constant key this effect runs once for as long as the screen stays in composition.
    LaunchedEffect(null) {
        model.getSegmentInfo(segmentId!!)
    }
    // Starts as a default SettingsData until the settings flow emits, so the first composition may
    // not yet have the stored token.
    val currentSettings by model.allSettings.collectAsState(initial = SettingsData())
    // The stored file under "segments" decides whether the track is read from disk or downloaded.
    if (!StorageUtil.checkActivityGPX(context, segmentId!!, "segments")) {
        // Because the effect is only entered while the token is non-empty, the download begins on
        // the first composition after settings with a token arrive.
        if (currentSettings.token != "") LaunchedEffect(null) {
            CoroutineScope(Dispatchers.IO).launch {
                loadSegmentTrack(currentSettings,
                    segmentId,
                    context,
                    gpxData)
            }
        }
    } else {
        Log.e("track", "Track exist. reading")
        LaunchedEffect(null) {
            CoroutineScope(Dispatchers.IO).launch {
                readSegmentTrack(gpxData,
                    context,
                    segmentId)
            }
        }
    }
    // This runs on every recomposition while tracks exist and rebuilds all lists. For example,
    // tracks of 120 and 80 points become two lists of 120 and 80 GeoPoints.
    if (gpxData.value.tracks.isNotEmpty()) {
        val arrayTrack = mutableListOf<MutableList<GeoPoint>>()
        for (tr in gpxData.value.tracks) {
            val points = mutableListOf<GeoPoint>()
            arrayTrack.add(points)
            for (p in tr.trackPoints) {
                points.add(GeoPoint(p.latitude, p.longitude))
            }
        }
        pointsTrack.value = arrayTrack
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    segmentTitle(model)
                },
                navigationIcon = {
                    NavigationIcon(onClick)
                }
            )
        },
        content = {innerpadding -> Column(modifier = Modifier.padding(innerpadding))
        {
            // Checks run in order: loading first, then error, and only then the content, so stale
            // data is hidden while a request is in progress.
            if (model.segmentStat.value.isLoading)
                Box(modifier = Modifier
                    .fillMaxSize(),
                    contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            else if (model.segmentStat.value.error != 0 && model.segmentStat.value.error != null)
                ErrorBox(stringResource(model.segmentStat.value.error!!))
            else {
                // The map appears only after at least one track is parsed; the camera start is
                // remembered per pointsTrack state.
                if (pointsTrack.value.isNotEmpty()) {
                    val cameraState = rememberCameraState(
                        cameraProperty = remember(pointsTrack) {
                            CameraStateInit(pointsTrack)
                        }
                    )
                    OpenStreetMap(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 0.dp, vertical = 10.dp)
                            .height(300.dp),
                        cameraState = cameraState,
                        overlayManagerState = state,
                        onFirstLoadListener = { AddCopyrightOverlay(context, state)() }
                    ) { TrackPolylines(pointsTrack)(this) }
                }
                var data = model.segmentStat.value.data
                // Maps the segment's sport code to its icon and title resources for the first
                // parameter.
                var sport = Sports.getSport(data.sport)
                Column(modifier = Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.background)) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 0.dp, vertical = 10.dp).background(MaterialTheme.colorScheme.background),
                        verticalAlignment = Alignment.Top,
                        horizontalArrangement = Arrangement.SpaceBetween
                    ) {
                        ActivityParameter(
                            sport.iconId,
                            stringResource(sport.titleId),
                            ""
                        )
                        // Distance is divided by 1000 and shown with one decimal in Locale.ROOT,
                        // so the separator is always a dot. For example, 12480 gives "12.5".
                        ActivityParameter(R.drawable.distance3,
                            String.format(Locale.ROOT, "%.1f", data.distance / 1000),
                            stringResource(id = R.string.point_km_short)
                        )
                        ActivityParameter(R.drawable.uphil,
                            data.elevation.toString(),
                            stringResource(id = R.string.point_meter_short)
                        )
                        ActivityParameter(R.drawable.downhil,
                            data.descent.toString(),
                            stringResource(id = R.string.point_meter_short)
                        )
                    }
                    Text(
                        text = stringResource(R.string.text_best_attempts),
                        modifier = Modifier
                            .fillMaxWidth(),
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.titleMedium
                    )
                    LazyColumn(modifier = Modifier.fillMaxWidth()) {
                        // Each best attempt becomes one row of this list.
                        segmentList(data, openActivity, context)
                    }
                }
            }
        }
        }
    )

}

/**
 * Downloads the segment's GPX into files/segments/gpx/<segmentId>.gpx, then reads it into gpxData.
 */
suspend fun loadSegmentTrack(settings: SettingsData, segmentId: Int, context: Context, gpxData: MutableState<GpxParseResult>) {
    // Any network or storage exception is caught and logged, which leaves gpxData unchanged and
    // the map hidden.
    try {
        // The segment GPX is requested with the token from settings.
        val response = RetrofitHelper.getGpxService().getSegmentGPX(settings.token, segmentId)
        if (response.isSuccessful) {
            // A successful response with a null body does nothing.
            response.body()?.let {
                // The file is parsed only after a successful write, so the stored copy is what
                // gets displayed. On later visits the check in Segment reads it instead of
                // downloading.
                if (StorageUtil.writeActivityGpx(context, segmentId, it, "segments")) readSegmentTrack(gpxData, context, segmentId)
            }
        } else response.errorBody()?.close()
    } catch (e: Exception) {
        Log.e("track", "Error load segment GPX: $e")
    }
}

// Reads the stored files/segments/gpx/<segmentId>.gpx into gpxData.
fun readSegmentTrack(gpxData: MutableState<GpxParseResult>, context: Context, segmentId: Int) {
    // Replaces the whole state value with a fresh parse of the stored file for this id. It is
    // called from an IO coroutine in both loading paths.
    gpxData.value = parserGPX(context, segmentId, "segments")
}

@Composable
private fun segmentTitle(model: MainViewModel) {
    // Reads segmentStat, so the title changes when the segment info arrives.
    Text(model.segmentStat.value.data.name)
}

// One row per best attempt: place and athlete, date, time and speed; a tap opens the activity.
private fun LazyListScope.segmentList(data: SegmentData, openActivity: (Int) -> Unit, context: Context) {
    // The index is zero-based and is shown as the place number, so the first attempt is listed as
    // "1.".
    itemsIndexed(data.attempts) { index, attempt ->
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { openActivity(attempt.activity_id) }
                .padding(8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The weighted column takes the remaining width, so the time and speed stay at their
            // natural width on the right.
            Column(modifier = Modifier.weight(1f)) {
                Text("${index + 1}. ${attempt.athlete_name}", style = MaterialTheme.typography.titleSmall)
                Text(dateStringFormatter(context, attempt.date), style = MaterialTheme.typography.bodySmall)
            }
            Text(timerFormatter(attempt.time), modifier = Modifier.padding(horizontal = 8.dp))
            // Speed has one decimal with a dot separator and the localized km/h unit, for example
            // 27.46 becomes "27.5" followed by the unit.
            Text(String.format(Locale.ROOT, "%.1f %s", attempt.speed, context.getString(R.string.point_kmph)))
        }
    }
}
