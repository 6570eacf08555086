/*
 * Shows and edits an athlete's privacy settings: whether others may subscribe, whether the map is
 * hidden, and a hidden zone given by a centre, a radius and a hidden start distance. Local Compose
 * state starts from fixed defaults and is filled once from the view model's getPrivacyState after
 * a load ends. The flag first ties the steps together: it lets the load request run, lets the
 * loaded values be copied in, and keeps the map out of the card until that copy is done. The Done
 * action packs the local state into PrivacyData for saveAthletePrivacy, and the Refresh action
 * resets the state and runs the load again.
 */
package com.gardavan.avajp.screens

import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ListItem
import androidx.compose.material3.Slider
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.viewmodel.compose.viewModel
import com.gardavan.avajp.MainViewModel
import com.gardavan.avajp.R
import com.gardavan.avajp.data.PrivacyData
import com.gardavan.avajp.data.SettingsData
import com.utsman.osmandcompose.OpenStreetMap
import com.utsman.osmandcompose.OverlayManagerState
import com.utsman.osmandcompose.Polyline
import com.utsman.osmandcompose.rememberCameraState
import com.utsman.osmandcompose.rememberOverlayManagerState
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.overlay.MapEventsOverlay
import org.osmdroid.views.overlay.Polygon

/**
 * Edits happen only in local state, and nothing is sent to the view model until Done is pressed;
 * onBack leaves without saving.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingPrivacy(
    viewModel: MainViewModel = viewModel(factory = MainViewModel.factory),
    onBack: () -> Unit,
) {

    // The initial SettingsData() is used until the flow emits, and the request below waits for a
    // nonzero athleteId.
    val settings by viewModel.allSettings.collectAsState(initial = SettingsData())
    // Radius in metres, kept as a Float because the slider works in Float, and truncated to Int
    // when saved.
    val hideRadius = remember {
        mutableFloatStateOf(0f)
    }
    // The coordinates are placeholders until the loaded hide_lat and hide_lon replace them, since
    // the map is not shown before that.
    val hideLat = remember {
        mutableDoubleStateOf(55.08466)
    }
    val hideLon = remember {
        mutableDoubleStateOf(40.45166)
    }
    val hideStart = remember {
        mutableFloatStateOf(0f)
    }
    val allowSubscribe = remember {
        mutableStateOf(false)
    }
    val hideMap = remember {
        mutableStateOf(false)
    }
    // The value is true while local state still waits for loaded values; it is set back to true by
    // Refresh.
    val first = remember {
        mutableStateOf(true)
    }

    // This check runs during composition, so the request is issued on any recomposition where an
    // athlete id is known, no error is recorded and the loaded values have not yet been copied.
    if (settings.athleteId != 0 && first.value && viewModel.getPrivacyState.value.data.error == null) {
        viewModel.getAthletePrivacy()
        Log.d("my", "Get privacy settings")
    }
    // Copies the loaded values into local state once a load has ended, again after Refresh.
    // Clearing first stops later recompositions from overwriting the user's edits.
    if (first.value && viewModel.getPrivacyState.value.endReached) {
        // The loaded integer radius becomes a slider value, for example 300 becomes 300f.
        hideRadius.floatValue = viewModel.getPrivacyState.value.data.hide_radius.toFloat()
        hideLat.doubleValue = viewModel.getPrivacyState.value.data.hide_lat
        hideLon.doubleValue = viewModel.getPrivacyState.value.data.hide_lon
        hideStart.floatValue = viewModel.getPrivacyState.value.data.hide_start.toFloat()
        allowSubscribe.value = viewModel.getPrivacyState.value.data.allow_subscribe
        hideMap.value = viewModel.getPrivacyState.value.data.hide_map
        first.value = false
    }
    val overlayManagerState = rememberOverlayManagerState()
    val context = LocalContext.current
    // Switches the action between Done and Refresh. Done saves and becomes Refresh unless
    // getPrivacyState holds an error code other than 0 when read right after the call. Refresh
    // zeroes radius, start and coordinates, then requests the settings again.
    val enableSave = remember {
        // The value is true while the Done action is shown; once it is false the Refresh action
        // takes its place.
        mutableStateOf(true)
    }
    // The list holds the subscribe item, the hide-map item and the zone card; the top bar holds
    // Back and the Done/Refresh action.
    Scaffold(
        content = {contentPadding ->
            LazyColumn(
                modifier = Modifier
                    .padding(contentPadding)
                    .fillMaxSize(),
                content = {
                    item { SettingPrivacyAllowSubscribeItem(allowSubscribe)(this) }
                    item { SettingPrivacyHideMapItem(hideMap)(this) }
                    zoneSelectCard(hideStart, first, hideLat, hideLon, hideRadius, context, overlayManagerState)
                }
            )
        },
        topBar = {
            TopAppBar(title = { Text(stringResource(R.string.privacy)) },
                navigationIcon = {
                    IconButton(onClick = {
                        onBack()
                    }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack ,"Back")
                    }
                },
                actions = {
                    if (enableSave.value) IconButton(onClick = {
                        viewModel.saveAthletePrivacy(PrivacyData(hide_radius = hideRadius.floatValue.toInt(),
                            hide_start = hideStart.floatValue.toInt(), hide_lat = hideLat.doubleValue, hide_lon = hideLon.doubleValue, allow_subscribe = allowSubscribe.value,
                            hide_map = hideMap.value))
                        if (viewModel.getPrivacyState.value.data.error!= 0) return@IconButton
                        enableSave.value = false
                            }) {
                        Icon(Icons.Default.Done,
                            "Save",)
                    } else IconButton(onClick = { hideRadius.floatValue = 0f
                        hideStart.floatValue = 0f
                        hideLat.doubleValue = 0.0
                        hideLon.doubleValue = 0.0
                        first.value = true
                        viewModel.getPrivacyState.value = viewModel.getPrivacyState.value.copy(endReached = false)
                        viewModel.getAthletePrivacy()
                        if (viewModel.getPrivacyState.value.data.error!= 0) return@IconButton
                        Toast.makeText(context ,context.getString(R.string.restored),
                            Toast.LENGTH_LONG).show()
                        }) {
                        Icon(Icons.Default.Refresh,
                            "Refresh",)
                    }
                })
        },
    )
}

/**
 * Card of the hidden zone: a tap on the map moves the zone's centre there, and the sliders set its
 * radius and the hidden part of the start, in metres. The map waits until the stored zone is loaded.
 */
private fun LazyListScope.zoneSelectCard(
    hideStart: MutableFloatState, first: MutableState<Boolean>, hideLat: MutableDoubleState,
    hideLon: MutableDoubleState, hideRadius: MutableFloatState, context: Context,
    overlayManagerState: OverlayManagerState
) {
    // The whole card is one lazy item, so the sliders and the map recompose together when any of
    // the shared states change.
    item {
        Card(modifier = Modifier.fillMaxWidth().padding(8.dp)) {
            ListItem(
                headlineContent = { Text(stringResource(R.string.hide_radius)) },
                trailingContent = { Text("${hideRadius.floatValue.toInt()} ${stringResource(R.string.point_meter_short)}") }
            )
            // The radius can be set from 0 to 5000, and the label beside it shows the truncated
            // whole metres.
            Slider(value = hideRadius.floatValue, onValueChange = { hideRadius.floatValue = it },
                valueRange = 0f..5000f, modifier = Modifier.padding(horizontal = 16.dp))
            // The map is composed only after the loaded centre is copied, so its camera starts
            // there and not at the defaults; Refresh removes it until new data arrives.
            if (!first.value) {
                val cameraState = rememberCameraState { geoPoint = GeoPoint(hideLat.doubleValue, hideLon.doubleValue) }
                OpenStreetMap(
                    modifier = Modifier.fillMaxWidth().height(300.dp),
                    cameraState = cameraState,
                    overlayManagerState = overlayManagerState,
                    onFirstLoadListener = {
                        AddCopyrightOverlay(context, overlayManagerState)()
                        overlayManagerState.overlayManager.add(MapEventsOverlay(object : MapEventsReceiver {
                            // A tap writes into the shared centre state, which redraws the circle
                            // below and is what Done saves; returning true marks the tap as
                            // handled.
                            override fun singleTapConfirmedHelper(p: GeoPoint): Boolean {
                                hideLat.doubleValue = p.latitude
                                hideLon.doubleValue = p.longitude
                                return true
                            }
                            // Long presses are not handled and pass on to other overlays.
                            override fun longPressHelper(p: GeoPoint): Boolean = false
                        }))
                    }
                ) {
                    // The zone is drawn as a red outline of the current radius in metres around
                    // the current centre, and it follows both the slider and map taps.
                    Polyline(Polygon.pointsAsCircle(GeoPoint(hideLat.doubleValue, hideLon.doubleValue), hideRadius.floatValue.toDouble()), Color.Red, 4f)
                }
            }
            ListItem(
                headlineContent = { Text(stringResource(R.string.hide_start)) },
                supportingContent = { Text(stringResource(R.string.hide_start_more)) },
                trailingContent = { Text("${hideStart.floatValue.toInt()} ${stringResource(R.string.point_meter_short)}") }
            )
            // Unlike the radius slider, which writes its value directly, this slider routes its
            // changes through SettingPrivacyHideStartChange built around hideStart; its range is 0
            // to 1000.
            Slider(value = hideStart.floatValue, onValueChange = SettingPrivacyHideStartChange(hideStart),
                valueRange = 0f..1000f, modifier = Modifier.padding(horizontal = 16.dp))
        }
    }
}
