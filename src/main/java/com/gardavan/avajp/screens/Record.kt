/*
 * Runs the record screen: it starts and stops LocationService, shows live figures and the route on
 * a map, and leads to finishing or discarding a recording. Its state starts from what
 * readTrackInfo and readTrackLine return. After that it follows LOC_MODEL_INTENT broadcasts
 * carrying the service's current line and totals. A second receiver watches location providers and
 * warns if they go off while recording. The button row has four states (stopping, recording,
 * paused with a kept file, idle), and both finish choices wait in afterStop until the service is
 * no longer running.
 */
package com.gardavan.avajp.screens

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.LocationManager
import android.widget.Toast
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import com.gardavan.avajp.MainViewModel
import com.gardavan.avajp.R
import com.gardavan.avajp.data.LocationModel
import com.gardavan.avajp.data.TrackPointData
import com.gardavan.avajp.location.LocationProviderChangedReceiver
import com.gardavan.avajp.location.LocationService
import com.gardavan.avajp.utils.Sports
import com.gardavan.avajp.utils.distanceFormatter
import com.gardavan.avajp.utils.distancePoint
import com.gardavan.avajp.utils.readTrackInfo
import com.gardavan.avajp.utils.readTrackLine
import com.gardavan.avajp.utils.timerFormatter
import com.gardavan.avajp.utils.timerFormatterUltraShort
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.rememberMultiplePermissionsState
import com.utsman.osmandcompose.OpenStreetMap
import com.utsman.osmandcompose.Polyline
import com.utsman.osmandcompose.rememberCameraState
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.osmdroid.util.GeoPoint

/**
 * Records a track with LocationService. The service keeps the track in currentTrack.json, so a
 * paused recording (service stopped, file kept) is continued by starting the service again, and
 * finishing hands the file to the Save screen through onClick.
 */
@OptIn(ExperimentalPermissionsApi::class)
@Composable
fun Record(context: Context, model: MainViewModel = viewModel(factory = MainViewModel.factory), onClick: () -> Unit) {
    // This screen only checks whether the file exists and deletes it; the figures and lines come
    // through readTrackInfo and readTrackLine.
    val file = File(context.filesDir, "currentTrack.json")
    // Read once when the screen enters composition; its totals and startTime seed data and
    // startTime, so returning to the screen shows what was already recorded.
    val record = remember { readTrackInfo(context) }
    // recording mirrors the running service, while started also counts a kept file; started is
    // what swaps the sport picker for Continue and Finish.
    val recording = remember { mutableStateOf(LocationService.isRunning) }
    val started = remember { mutableStateOf(LocationService.isRunning || file.exists()) }
    // True while afterStop waits for the service to end; the button row shows only a text
    // meanwhile, so no second start or stop can be pressed.
    val stopping = remember { mutableStateOf(false) }
    val showFinishDialog = remember { mutableStateOf(false) }
    val showGpsDialog = remember { mutableStateOf(false) }
    // The chosen sport goes to the service as the "sport" extra in start().
    val sport = remember { mutableIntStateOf(model.mySettings.defaultSport) }
    val expandedSport = remember { mutableStateOf(false) }
    // Seeded from the stored totals only; speed and bearing keep LocationModel's defaults until
    // the first broadcast replaces the whole value.
    val data = remember { mutableStateOf(LocationModel(distance = record.distance, moveTime = record.moveTime, climb = record.climb.toFloat(), decline = record.decline.toFloat(), maxSpeed = record.maxSpeed)) }
    val startTime = remember { mutableLongStateOf(record.startTime) }
    // Advanced once a second by the LaunchedEffect below; the shown elapsed time is now minus
    // startTime.
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Saved segments from the file, and the line the service broadcasts since its last save.
    val lines = remember { mutableStateOf(readTrackLine(context)) }
    // line is replaced by every broadcast, while lines only grows, through the receiver, until the
    // discard path empties it.
    val line = remember { mutableStateOf(listOf<GeoPoint>()) }
    val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    // Counts as enabled only when both the GPS and the network provider are on; later changes
    // arrive through the provider receiver below.
    val gpsEnabled = remember { mutableStateOf(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) }
    // Coarse and fine location are asked for together; start() only launches the request and
    // returns, so the user presses start again after granting.
    val permissions = rememberMultiplePermissionsState(listOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION))
    val scope = rememberCoroutineScope()
    // Opens at zoom 16 on the last point of the last saved segment; with no saved segments the
    // camera keeps its default position.
    val cameraState = rememberCameraState {
        lines.value.lastOrNull()?.lastOrNull()?.let { geoPoint = it }
        zoom = 16.0
    }
    // Resolved during composition because the Toast is shown from a click handler, where
    // stringResource cannot be called.
    val pressForStop = stringResource(R.string.press_for_stop)

    // The service writes currentTrack.json in onDestroy, so the file is used only once it has stopped.
    fun afterStop(action: () -> Unit) {
        // Set before the coroutine starts, so the button row switches to the stopping text in the
        // same frame.
        stopping.value = true
        scope.launch {
            // Polls every 100 ms with no time limit. The scope is tied to this composition, so if
            // the screen leaves first, the wait is cancelled and action never runs.
            while (LocationService.isRunning) delay(100)
            stopping.value = false
            action()
        }
    }

    // Keyed on context, so the receiver is registered once for this screen. The effect's end is
    // handed to UnregisterReceiverOnDispose with the same context and receiver. Because it is
    // registered as not exported, the receiver only takes this action from within the app.
    DisposableEffect(context) {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent) {
                // A missing or differently typed "trackLine" extra yields an empty list instead of
                // an exception.
                @Suppress("UNCHECKED_CAST", "DEPRECATION")
                val trackLine = (intent.getSerializableExtra("trackLine") as? ArrayList<TrackPointData> ?: arrayListOf()).map { GeoPoint(it.lat, it.lon) }
                // The service cuts its line back to the last point after each save, and a new
                // service starts an empty one, so the shown part is kept as a finished segment.
                if (trackLine.size < line.value.size) lines.value += listOf(line.value)
                // Example: with 5 points shown, a broadcast of 1 point moves the 5 into lines and
                // shows the new 1-point line. A broadcast of 6 points simply replaces the 5.
                line.value = trackLine
                // Every figure is replaced from the broadcast, not added to the old one. An absent
                // extra reads as its fallback, and climb and decline arrive as Int and are widened
                // to Float.
                data.value = LocationModel(
                    speed = intent.getFloatExtra("speed", 0f),
                    distance = intent.getFloatExtra("distance", 0f),
                    moveTime = intent.getIntExtra("moveTime", 0),
                    climb = intent.getIntExtra("climb", 0).toFloat(),
                    decline = intent.getIntExtra("decline", 0).toFloat(),
                    bearing = intent.getFloatExtra("bearing", 361f)
                )
                // The camera follows only when the line has a point, moving to the newest one.
                trackLine.lastOrNull()?.let { cameraState.animateTo(it) }
            }
        }
        ContextCompat.registerReceiver(context, receiver, IntentFilter(LocationService.LOC_MODEL_INTENT), ContextCompat.RECEIVER_NOT_EXPORTED)
        UnregisterReceiverOnDispose(context, receiver)
    }

    // Same lifetime as the first effect. A provider switched off raises the dialog only while
    // recording; while paused, only the status icon and text change.
    DisposableEffect(context) {
        val receiver = LocationProviderChangedReceiver()
        receiver.init(object : LocationProviderChangedReceiver.LocationListener {
            override fun onDisabled() {
                gpsEnabled.value = false
                if (recording.value) showGpsDialog.value = true
            }
            override fun onEnabled() { gpsEnabled.value = true }
        })
        ContextCompat.registerReceiver(context, receiver, IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION), ContextCompat.RECEIVER_NOT_EXPORTED)
        UnregisterReceiverOnDispose(context, receiver)
    }

    // Keyed on recording, so the effect is cancelled when it turns false. now then stops
    // advancing, and the time shown while paused stays frozen.
    LaunchedEffect(recording.value) {
        while (recording.value) {
            // startTime is taken from the service only once it reports a value above 0; until then
            // the stored one stays.
            if (LocationService.startTime > 0) startTime.longValue = LocationService.startTime
            now.longValue = System.currentTimeMillis()
            delay(1000)
        }
    }

    fun start() {
        if (!permissions.allPermissionsGranted) {
            permissions.launchMultiplePermissionRequest()
            return
        }
        // recording and started are set right away, without waiting for the service to report
        // running, so the buttons change before the first broadcast arrives.
        ContextCompat.startForegroundService(context, Intent(context, LocationService::class.java).putExtra("sport", sport.intValue))
        recording.value = true
        started.value = true
    }

    fun stop() {
        // Returns without waiting for the service to end; the finish and discard paths do that
        // waiting in afterStop.
        context.stopService(Intent(context, LocationService::class.java))
        recording.value = false
    }

    Column(modifier = Modifier.fillMaxSize()) {
        Row(modifier = Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(painter = painterResource(if (gpsEnabled.value) R.drawable.baseline_my_location_24 else R.drawable.baseline_location_disabled_24), contentDescription = null)
            if (!gpsEnabled.value) Text(text = stringResource(R.string.error_location_enabled), modifier = Modifier.padding(start = 8.dp))
            if (!permissions.allPermissionsGranted) Text(text = stringResource(R.string.error_location), modifier = Modifier.padding(start = 8.dp))
        }

        // The formulas below treat speed as m/s, distance as metres and moveTime as seconds.
        val moveTime = data.value.moveTime
        val distance = data.value.distance
        Column(modifier = Modifier.padding(horizontal = 8.dp)) {
            if (model.mySettings.showMoveTime)
                Text(text = stringResource(R.string.move_time) + ": " + timerFormatter(moveTime))
            else
                Text(text = stringResource(R.string.time_start) + ": " + timerFormatter(if (startTime.longValue > 0) ((now.longValue - startTime.longValue) / 1000).toInt() else 0))
            Text(text = stringResource(R.string.distance) + ": " + distanceFormatter(distance) + " " + stringResource(distancePoint(distance)))
            if (model.mySettings.showSpeed) {
                // m/s × 3.6 is km/h. Multiplying by 36, cutting to Int, then dividing by 10 keeps
                // one truncated decimal: 2.78 m/s → 100.08 → 100 → 10.0.
                Text(text = stringResource(R.string.current_speed) + ": " + ((data.value.speed * 36f).toInt() / 10f) + " " + stringResource(R.string.point_kmph))
                // Average speed is distance over moving time: 5000 m in 1500 s → 3.333 × 36 = 120
                // → 12.0 km/h. A zero moving time shows 0 instead of dividing.
                Text(text = stringResource(R.string.avg_speed) + ": " + (if (moveTime > 0) ((distance / moveTime * 36f).toInt() / 10f) else 0f) + " " + stringResource(R.string.point_kmph))
            } else {
                // Pace is the time for one kilometre.
                Text(text = stringResource(R.string.current_pace) + ": " + (if (data.value.speed > 0f) timerFormatterUltraShort((1000 / data.value.speed).toInt()) else "-") + " " + stringResource(R.string.point_minpkm))
                // Moving seconds per 1000 m: 1500 s over 5000 m gives 300 s. A distance of 0 shows
                // "-" instead of dividing.
                Text(text = stringResource(R.string.avg_pace) + ": " + (if (distance > 0f) timerFormatterUltraShort((moveTime * 1000 / distance).toInt()) else "-") + " " + stringResource(R.string.point_minpkm))
            }
            // Climb and decline are cut to whole metres.
            Text(text = stringResource(R.string.climb) + ": " + data.value.climb.toInt() + " / " + stringResource(R.string.decline) + ": " + data.value.decline.toInt() + " " + stringResource(R.string.point_meter_short))
        }

        // weight(1f) gives the map all the height left after the figures and the button row.
        OpenStreetMap(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            cameraState = cameraState
        ) {
            (lines.value + listOf(line.value)).forEach {
                // Each saved segment and the live line are separate polylines, so no stroke joins
                // the end of one segment to the start of the next.
                Polyline(it, Color.Red, 6f)
            }
        }

        Row(modifier = Modifier
            .fillMaxWidth()
            .padding(8.dp),
            horizontalArrangement = Arrangement.SpaceAround, verticalAlignment = Alignment.CenterVertically) {
            // Branch order matters: stopping wins over recording, and started (a kept file) is
            // shown only when not recording.
            if (stopping.value) {
                Text(text = stringResource(R.string.recording_stoping))
            } else if (recording.value) {
                // Pause only stops the service; started stays true, so Continue and Finish appear
                // next.
                RecordButton(R.drawable.baseline_pause_24, R.string.pause, { stop() })
                // A long press stops, so a touch in a pocket does not end the recording.
                RecordButton(R.drawable.baseline_stop_24, R.string.recording_stop, { Toast.makeText(context, pressForStop, Toast.LENGTH_SHORT).show() }) {
                    // The long press stops the service and asks straight away whether to keep the
                    // track.
                    stop()
                    showFinishDialog.value = true
                }
            } else if (started.value) {
                // Continue sends the sport state again; the picker is hidden once started, so the
                // picker can no longer change it.
                RecordButton(R.drawable.baseline_play_arrow_24, R.string.button_continue, { start() })
                // Finish only opens the dialog; the dialog's choices decide whether the kept track
                // is saved or deleted.
                RecordButton(R.drawable.baseline_stop_24, R.string.button_finish, { showFinishDialog.value = true })
            } else {
                // Shown only when idle, so the sport can be changed only before the first start.
                Box {
                    TextButton(onClick = { expandedSport.value = true }) {
                        Text(text = Sports.getSportTitle(context, sport.intValue))
                    }
                    DropdownMenu(expanded = expandedSport.value, onDismissRequest = { expandedSport.value = false }) {
                        Sports.getSportListTitle(context).forEach {
                            DropdownMenuItem(text = { Text(text = it.title) }, onClick = {
                                sport.intValue = it.sportId
                                expandedSport.value = false
                            })
                        }
                    }
                }
                RecordButton(R.drawable.baseline_play_arrow_24, R.string.recording_start, { start() })
            }
        }
    }

    // Both buttons close the dialog and then wait for the service to end; dismissing by tapping
    // outside does neither and leaves everything as it was.
    if (showFinishDialog.value) {
        AlertDialog(
            onDismissRequest = { showFinishDialog.value = false },
            text = { Text(text = stringResource(R.string.confirm_finish)) },
            confirmButton = {
                TextButton(onClick = {
                    showFinishDialog.value = false
                    afterStop { onClick() }
                }) { Text(text = stringResource(R.string.button_finish)) }
            },
            dismissButton = {
                TextButton(onClick = {
                    showFinishDialog.value = false
                    afterStop {
                        // Discard path: deleting the file and resetting every figure returns the
                        // screen to idle, with the sport picker back.
                        file.delete()
                        started.value = false
                        data.value = LocationModel()
                        startTime.longValue = 0L
                        // lines is cleared too, or the old segments would still be drawn on the
                        // map.
                        lines.value = listOf()
                        line.value = listOf()
                    }
                }) { Text(text = stringResource(R.string.button_dont_save)) }
            }
        )
    }

    // OK only closes the dialog; the service is not stopped.
    if (showGpsDialog.value) {
        AlertDialog(
            onDismissRequest = { showGpsDialog.value = false },
            text = { Text(text = stringResource(R.string.dialog_location_dissaled)) },
            confirmButton = {
                TextButton(onClick = { showGpsDialog.value = false }) { Text(text = stringResource(R.string.button_ok)) }
            }
        )
    }
}

/**
 * Shows an icon over a label. onLongClick is null for buttons that only take a tap, such as Pause
 * and Continue.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun RecordButton(icon: Int, text: Int, onClick: () -> Unit, onLongClick: (() -> Unit)? = null) {
    Column(modifier = Modifier
        .combinedClickable(onClick = onClick, onLongClick = onLongClick)
        .padding(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally) {
        Icon(painter = painterResource(icon), contentDescription = null, modifier = Modifier.size(48.dp))
        Text(text = stringResource(text))
    }
}
