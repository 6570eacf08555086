/*
 * Shows one saved track for viewing and editing. The record is collected from the view model as
 * state and copied once into local editable states for title, description, sport and visibility.
 * Those same states go to the top-bar actions, which read the edited values directly. Track
 * coordinates load on a background coroutine into pointsTrack, and a progress indicator stands in
 * for the map until the list holds data. Deleting the record goes through a confirmation dialog
 * that removes the database row, the coordinates file named after the start time, and the photo
 * folder. TextFields and DropFields write straight into the shared MutableStates, so no change
 * callbacks are needed.
 */
package com.gardavan.avajp.screens

import android.content.res.Configuration
import android.util.Log
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.gardavan.avajp.MainViewModel
import com.gardavan.avajp.R
import com.gardavan.avajp.data.SettingsData
import com.gardavan.avajp.data.TrackItem
import com.gardavan.avajp.repository.DataStoreManager
import com.gardavan.avajp.utils.ActivityParameter
import com.gardavan.avajp.utils.SimpleAlertDialog
import com.gardavan.avajp.utils.StorageUtil
import com.gardavan.avajp.utils.dateLongFormatter
import com.gardavan.avajp.utils.distanceFormatter
import com.gardavan.avajp.utils.distancePoint
import com.gardavan.avajp.utils.timerFormatterShort
import com.utsman.osmandcompose.OpenStreetMap
import com.utsman.osmandcompose.rememberCameraState
import java.io.EOFException
import java.io.File
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.osmdroid.util.GeoPoint

/**
 * Screen for a single track. trackId is used only when the saved record id is 0. onClick leaves
 * the screen: it runs from the navigation icon, when the record cannot be read, and after a
 * confirmed delete. openActivity is only forwarded to the top-bar actions.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ShowItem(trackId: Int, model: MainViewModel = viewModel(factory = MainViewModel.factory), openActivity: (Int) -> Unit, onClick: () -> Unit) {
    // rememberSaveable keeps the chosen id across configuration changes, and its first value comes
    // from ShowItemRecordId().
    var recordId by rememberSaveable { mutableIntStateOf(ShowItemRecordId().intValue) }
    // 0 means no id was supplied. For example, if ShowItemRecordId gives 0 and trackId is 12,
    // recordId becomes 12 and every lookup below uses 12.
    if (recordId == 0) recordId = trackId
    val context = LocalContext.current
    // Until the settings flow emits, a default SettingsData() stands in so the top-bar actions
    // always get a value.
    val currentSettings = DataStoreManager(LocalContext.current).settings.collectAsState(
        SettingsData()
    )
    // TrackItem() is the placeholder until the real record is emitted. Its startTime is the value
    // the copy block compares against.
    val trackInfo = model.getTrack(recordId).collectAsState(TrackItem())
    val openAlertDialog = remember { mutableStateOf(false) }
    val openDeleteDialog = remember { mutableStateOf(false) }
    val deletePhoto = remember { mutableStateOf("") }
    // The photo list is read once for recordId when this composition is first created. Later
    // changes only come from the picker callback.
    val selectImageUris = remember { mutableStateOf(StorageUtil.photoList(context, recordId)) }
    // A single pick can return at most 5 media items.
    val contract = ActivityResultContracts.PickMultipleVisualMedia(5)
    // Picked URIs are appended to the existing list without removing duplicates. A cancelled pick
    // returns an empty list and leaves the list unchanged.
    val launcher = rememberLauncherForActivityResult(contract){ uri ->
        selectImageUris.value = selectImageUris.value + uri
    }
    val visibleList = stringArrayResource(id = R.array.visible)
    val sportActions = stringArrayResource(id = R.array.sport_actions)
    val expanded = remember { mutableStateOf(false) }
    val expandedVisible = remember { mutableStateOf(false) }
    // Starts as true, and the only other assignment here also sets it to true.
    var allowEdit = remember { mutableStateOf(true) }
    // remember captures the placeholder's values on the first pass. The real values arrive through
    // the copy block below.
    var title = remember { mutableStateOf(trackInfo.value.title) }
    var description = remember { mutableStateOf(trackInfo.value.description) }
    var sport = remember { mutableIntStateOf(trackInfo.value.sport) }
    var visible = remember { mutableIntStateOf(trackInfo.value.visible) }
    // Also acts as the marker for whether the loaded record has already been copied into the
    // editable states.
    var start = remember { mutableLongStateOf(trackInfo.value.startTime) }
    // These are copied from the collected record once it arrives (its startTime differs from the
    // copied one), so later passes keep the user's edits. Any exception here counts as a missing
    // record: a toast, then onClick() to leave, then return before any UI is built.
    try {
        // For example, start holds the placeholder time. The record then arrives with startTime
        // 5000, so the values differ and all five states are copied. On later passes 5000 equals
        // 5000, so typed edits are not overwritten.
        if (start.longValue != trackInfo.value.startTime) {
            title.value = trackInfo.value.title
            description.value = trackInfo.value.description
            sport.intValue = trackInfo.value.sport
            visible.intValue = trackInfo.value.visible
            start.longValue = trackInfo.value.startTime
        }
    } catch (e: Exception){
        Log.e("my", "No record #${recordId}")
        Toast.makeText(context, context.resources.getString(R.string.no_record), Toast.LENGTH_SHORT).show()
        onClick()
        return
    }
    // A record linked to an activity (activityId above 0) has editing switched on.
    if(trackInfo.value.activityId > 0 && !allowEdit.value) allowEdit.value = true
    val configuration = LocalConfiguration.current

    // Each inner list is one run of points. pointsTrack stays empty until loadTrackPoints fills
    // it, and the map is shown only after that.
    var pointsTrack: MutableState<List<List<GeoPoint>>> = remember { mutableStateOf(listOf()) }
    // Starts at a fixed point with zoom 16. loadTrackPoints receives this state so it can move the
    // camera.
    val cameraState = rememberCameraState {
        geoPoint = cameraStateInit
        zoom = 16.0
    }

    // Runs only once start has been copied from a real record. The null key starts the effect once
    // per entry into composition. The load runs in its own IO scope, which is not cancelled when
    // the screen leaves.
    if(start.longValue != 0L) LaunchedEffect(key1 = null,) {
                CoroutineScope(Dispatchers.IO).launch {
                    loadTrackPoints(context, start, pointsTrack, cameraState)
                }
        // Logged right after the launch, so it shows the size before loading has finished.
        Log.d("track", "Size ${pointsTrack.value.size}")
    }

    Log.d("my", "Current: ${trackInfo.value}")

    // The top bar holds the back icon and the record actions. The body is a vertically scrolling
    // column.
    Scaffold(
        topBar = {
            TopAppBar(
                title =  {
                    Text(
                        text = stringResource(id = R.string.parameters),
                    )
                },
                navigationIcon = {
                    ShowItemIconButton(onClick)()
                },
                actions = {
                    with(ShowItemTopBarActions(trackInfo, allowEdit, currentSettings, onClick, openActivity, openAlertDialog, context, model, title, description, sport, visible, selectImageUris)) { Content() }
                }
            )
        }
    ) { innerPadding ->
        Column(modifier = Modifier
            .padding(innerPadding)
            .verticalScroll(rememberScrollState())
        ) {


            // In landscape the fields share the column weight and sit side by side
            if(configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) Modifier.padding(horizontal = 8.dp).weight(1f).also {
                Row {
                    // The same weighted modifier goes to both groups, so in landscape the text
                    // fields and dropdowns each take half the row.
                    TextFields(title = title, description = description, allowEdit = allowEdit, it)
                    DropFields(expanded = expanded, items = sportActions, sport = sport , allowEdit = allowEdit, activityId = trackInfo.value.activityId, expandedVisible = expandedVisible, visibleList = visibleList, visible = visible, it)
                }
            }
            else {
                // In portrait both groups are stacked and use the full width, with the dropdowns
                // below the text fields.
                Modifier.padding(horizontal = 8.dp).fillMaxWidth().also {
                    TextFields(title = title, description = description, allowEdit = allowEdit, it)
                    Spacer(Modifier)
                    DropFields(expanded = expanded, items = sportActions, sport = sport , allowEdit = allowEdit, activityId = trackInfo.value.activityId, expandedVisible = expandedVisible, visibleList = visibleList, visible = visible, it)
                }
            }
            Spacer(modifier = Modifier.height(10.dp))
            Row {
                Text(text = stringResource(id = R.string.date_start) + ": ")
                // Formatted from the record's startTime. This is the same value that names the
                // coordinates file deleted below.
                Text(text = dateLongFormatter(context, trackInfo.value.startTime), fontWeight = FontWeight.Bold)
            }
            Row(Modifier.padding(top = 20.dp).fillMaxWidth(), horizontalArrangement = Arrangement.SpaceAround){
                // The distance is converted to Float once for the number and once for
                // distancePoint, which picks the unit string from the same value.
                ActivityParameter(resId = R.drawable.distance3, param = distanceFormatter(trackInfo.value.distance.toFloat()), unit = stringResource(id = distancePoint(trackInfo.value.distance.toFloat())))
                ActivityParameter(resId = R.drawable.time, param = timerFormatterShort(trackInfo.value.moveTime), unit = "")
                // Average and maximum speed are shown unformatted with toString, with a km/h unit
                // label.
                ActivityParameter(resId = R.drawable.speed, param = trackInfo.value.avgSpeed.toString(), unit = stringResource(id = R.string.point_kmph))
            }
            Row(Modifier.padding(top = 20.dp).fillMaxWidth(), horizontalArrangement = Arrangement.SpaceAround){
                ActivityParameter(resId = R.drawable.uphil, param = trackInfo.value.climb.toString(), unit = stringResource(id = R.string.point_meter_short))
                ActivityParameter(resId = R.drawable.downhil, param = trackInfo.value.decline.toString(), unit = stringResource(id = R.string.point_meter_short))
                ActivityParameter(resId = R.drawable.max_speed, param = trackInfo.value.maxSpeed.toString(), unit = stringResource(id = R.string.point_kmph))
            }
            // Photo picking is offered only when activityId is 0. DropFields uses the same
            // condition for the visibility dropdown.
            if(trackInfo.value.activityId == 0) Button(
                onClick = {
                    ShowItemPickImages(launcher)()
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.CenterHorizontally),
                content = { Text(text = stringResource(id = R.string.choose_photos)) }
            )
            // A fixed 100 dp strip of the current photo list, including photos picked in this
            // session.
            LazyRow(modifier = Modifier
                .fillMaxWidth()
                .height(100.dp)) {
                ShowItemRowContent(selectImageUris)(this)
            }
            // The map appears once at least one segment has loaded, and ShowItemTrackLines draws
            // from the same state.
            if(pointsTrack.value.isNotEmpty()) {
                OpenStreetMap(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(400.dp),
                    cameraState = cameraState,
                ) {
                    ShowItemTrackLines(pointsTrack)
                }
            } else {
                // An empty padded box followed by the indicator. Both are placed in the column in
                // place of the 400 dp map.
                Box(Modifier.fillMaxWidth().padding(20.dp))
                CircularProgressIndicator()
            }
        }

    }

    // Confirming deletes in this order: the database record, then filesDir/<startTime>.json, then
    // the photo folder for the record id. onClick then leaves the screen before the dialog flag is
    // cleared.
    if (openAlertDialog.value) {
        SimpleAlertDialog(
            onDismiss = { openAlertDialog.value = false },
            onConfirm = {
                model.deleteTrack(trackInfo.value)
                val filePath = context.filesDir
                val fileCoords = File(filePath, "${trackInfo.value.startTime}.json")
                try { fileCoords.delete() } catch (e: EOFException) { Log.d("my", "File track ${trackInfo.value.startTime}.json not delete") }
                try { File(StorageUtil.photoPath(context, trackInfo.value.id!!)).deleteRecursively() } catch (e: EOFException) { Log.d("my", "Photo path not delete")  }

                onClick()
                openAlertDialog.value = false
            },
            title = stringResource(id = R.string.confirm_delete),
            text = stringResource(id = R.string.delete_text),
            icon = Icons.Default.Warning
        )
    }

    // Deletes the file at deletePhoto. Both confirm and dismiss reset the path to empty and close
    // the dialog, so a stale path is never reused.
    if(openDeleteDialog.value) {
        SimpleAlertDialog(
            onDismiss = {
                openDeleteDialog.value = false
                deletePhoto.value = ""
                               },
            onConfirm = {
                try { File(deletePhoto.value).delete() } catch (e: EOFException) { Log.d("my", "Photo path not delete")  }
                deletePhoto.value = ""
                openDeleteDialog.value = false
            },
            title = stringResource(id = R.string.confirm_delete),
            text = stringResource(id = R.string.delete_text),
            icon = Icons.Default.Warning
        )
    }

}

/**
 * Both fields write every keystroke into the caller's states and are disabled when allowEdit is
 * false. The description shows up to 4 lines.
 */
@Composable
fun TextFields(title: MutableState<String>, description: MutableState<String>, allowEdit: MutableState<Boolean>, modifier: Modifier) {
    Column(modifier = modifier) {
        OutlinedTextField(
            value = title.value,
            onValueChange = { title.value = it },
            modifier = Modifier.fillMaxWidth(),
            enabled = allowEdit.value,
            label = { Text(text = stringResource(id = R.string.title)) },
            placeholder = { Text(text = stringResource(id = R.string.title)) },
            shape = CircleShape,
        )
        Spacer(modifier = Modifier
            .height(10.dp)
        )

        OutlinedTextField(
            value = description.value,
            onValueChange = { description.value = it },
            modifier = Modifier.fillMaxWidth(),
            enabled = allowEdit.value,
            label = { Text(text = stringResource(id = R.string.description)) },
            placeholder = { Text(text = stringResource(id = R.string.description)) },
            maxLines = 4,
            shape = CircleShape,
        )

    }

}

/**
 * sport and visible are indices into items and visibleList. Each must be within its array's range,
 * or the lookup throws while composing.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DropFields(expanded: MutableState<Boolean>, items: Array<String>, sport: MutableState<Int>, allowEdit: MutableState<Boolean>, activityId: Int, expandedVisible: MutableState<Boolean>, visibleList: Array<String>, visible: MutableState<Int>, modifier: Modifier ,) {
    Column(modifier = modifier) {
        ExposedDropdownMenuBox(
            expanded = expanded.value,
            onExpandedChange = { expanded.value = !expanded.value },
        ) {

            // Capitalizes only the first character with Locale.ROOT. For example, "running"
            // becomes "Running".
            val sportName = items[sport.value].replaceFirstChar { it.uppercase(Locale.ROOT) }

            // readOnly with an empty change handler means the value can only change through the
            // menu below.
            OutlinedTextField(
                value = sportName,
                onValueChange = { },
                enabled = allowEdit.value,
                readOnly = true,
                label = { Text(text = stringResource(id = R.string.activity_type)) },
                trailingIcon = { DropdownTrailingIcon(expanded) },
                modifier = Modifier
                    .menuAnchor()
                    .padding(horizontal = 8.dp)
                    .fillMaxWidth(),
                    shape = CircleShape
            )

            // Dismissing the menu goes through DismissDropdown on the same expanded flag that the
            // anchor toggles.
            ExposedDropdownMenu(
                expanded = expanded.value,
                onDismissRequest = { DismissDropdown(expanded)() },
            ) {

                // Builds the menu entries from items. The same flag and target state are passed
                // in, so a choice can update sport and close the menu.
                DropFieldItemsContent(items, expanded, sport)(this)

            }
        }

        // The visibility choice is shown only for records with activityId 0.
        if(activityId == 0 )
        {
            Spacer(modifier = Modifier
                .height(10.dp)
            )
            ExposedDropdownMenuBox(
                expanded = expandedVisible.value,
                onExpandedChange = { expandedVisible.value = !expandedVisible.value },
                ) {

                // The visibility label is shown exactly as stored in the array, without the
                // capitalization applied to sport names.
                OutlinedTextField(
                    value =  visibleList[visible.value],
                    onValueChange = { },
                    enabled = allowEdit.value,
                    readOnly = true,
                    label = { Text(text = stringResource(id = R.string.visible_type)) },
                    trailingIcon = { DropdownTrailingIcon(expandedVisible) },
                    modifier = Modifier
                        .menuAnchor()
                        .padding(horizontal = 8.dp)
                        .fillMaxWidth(),
                    shape = CircleShape
                )

                // Unlike the sport menu, this one fills the width and has 10 dp padding.
                ExposedDropdownMenu(
                    expanded = expandedVisible.value,
                    onDismissRequest = { DismissDropdown(expandedVisible)() },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(10.dp)
                ) {
                    // Reuses the same builder as the sport menu, here writing into visible.
                    DropFieldItemsContent(visibleList, expandedVisible, visible)(this)
                }
            }
        }

    }

}

// Start point of the camera until loadTrackPoints moves it to the track's first point.
private val cameraStateInit: GeoPoint get() = GeoPoint(0.0, 0.0)
