/*
 * Shows one stored activity track: a map with its route, buttons that jump to its start and end, a
 * bottom sheet with charts, photos and details, and top-bar actions that lead to export and
 * delete. The track row comes from MainViewModel as a flow. Once that row carries an id, a
 * background loader is handed mutable states for the route segments, the elevation chart, the
 * detail fragments and the points. The map replaces the spinner as soon as the route list is
 * non-empty. Export turns the track's JSON file, named after its start time, into GPX or TCX and
 * shares it, while delete sets a deleting flag before removing the files and the row.
 */
package com.gardavan.avajp.screens

import android.content.Context
import android.util.Log
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.gardavan.avajp.MainViewModel
import com.gardavan.avajp.R
import com.gardavan.avajp.data.SettingsData
import com.gardavan.avajp.data.TrackItem
import com.gardavan.avajp.utils.ChartElevation
import com.gardavan.avajp.utils.DetailFragmentData
import com.gardavan.avajp.utils.DetailPointsData
import com.gardavan.avajp.utils.ExportDialog
import com.gardavan.avajp.utils.SimpleAlertDialog
import com.gardavan.avajp.utils.Sports
import com.gardavan.avajp.utils.StorageUtil
import com.gardavan.avajp.utils.checkExportGPX
import com.gardavan.avajp.utils.convertToGPX
import com.gardavan.avajp.utils.convertToTCX
import com.gardavan.avajp.utils.shareFile
import com.utsman.osmandcompose.CameraProperty
import com.utsman.osmandcompose.OpenStreetMap
import com.utsman.osmandcompose.rememberCameraState
import com.utsman.osmandcompose.rememberOverlayManagerState
import java.io.EOFException
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.osmdroid.util.GeoPoint

/**
 * Screen for the track with the given id; showActivity, editTrack and onClick are handed to the
 * top bar, and onClick also runs after a delete and when the id is missing.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun Track(
    trackId: Int?,
    mainViewModel: MainViewModel = viewModel(factory = MainViewModel.factory),
    showActivity: (type: Int) -> Unit,
    editTrack: (trackId: Int) -> Unit,
    onClick: () -> Unit,
) {
    val context = LocalContext.current
    // Without an id there is nothing to show, so this goes straight back through onClick and draws
    // nothing.
    if (trackId == null || trackId == 0) {
        onClick()
        return
    }
    // Until the settings flow emits, a default SettingsData is used; only the top-bar actions read
    // it.
    val settings = mainViewModel.allSettings.collectAsState(initial = SettingsData())
    // The placeholder TrackItem has a null id, and that null is what holds back the loader below
    // until the real row arrives.
    val trackInfo =
        mainViewModel.getTrack(trackId = trackId!!).collectAsState(initial = TrackItem(null, ""))

    // Route polylines as a list of segments, each a list of points; empty means still loading,
    // which keeps the spinner on screen.
    val pointsTrack = remember {
        mutableStateOf(listOf<List<GeoPoint>>())
    }

    // Empty elevation chart (three zeros and no points) shown in the sheet until the loader
    // supplies real values.
    val pointsChart = remember {
        mutableStateOf(
            ChartElevation(
                0f, 0f, 0f, listOf()
            )
        )
    }
    val detailsChart = remember {
        mutableStateOf(
            DetailFragmentData()
        )
    }
    // Starts at 1000 and is passed to the sheet content together with detailsChart and
    // universalPoints.
    val detailsFragmentLength = remember {
        mutableIntStateOf(1000)
    }
    val universalPoints = remember {
        mutableStateOf(listOf<List<DetailPointsData>>())
    }

    val showDropDownMenu = remember {
        mutableStateOf(false)
    }

    val showExportDialog = remember {
        mutableStateOf(false)
    }

    val showDeleteDialog = remember {
        mutableStateOf(false)
    }

    // True while an export conversion runs; ExportDialog receives it, and it goes back to false on
    // the main thread after sharing.
    val exportConverting = remember {
        mutableStateOf(false)
    }

    // Set only by the delete confirmation; once true it stops the loader from starting and
    // replaces the map with a spinner.
    val deleting = remember {
        mutableStateOf(false)
    }

    val overlayManagerState = rememberOverlayManagerState()

    // If a camera was kept earlier, the map starts at its point and zoom; otherwise
    // rememberCameraState keeps its own defaults.
    val cameraState = rememberCameraState {
        trackCameraState?.let {
            geoPoint = it.geoPoint
            zoom = it.zoom
        }
    }

    // The sheet starts open; dismissing it sets this to false, which brings back the information
    // button on the map.
    val openBottomSheet = remember { mutableStateOf(true) }
    val bottomSheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = false
    )

    // The loader waits until the row has a real id and the track is not being deleted; with a
    // constant key the effect runs once while this branch stays composed, and leaving and
    // re-entering the branch starts it again.
    if (!deleting.value && trackInfo.value.id != null) {
        LaunchedEffect(key1 = null) {
            // Fresh working buffers for each launch, handed to the loader alongside the UI states.
            val hardStops = mutableListOf<DetailPointsData>()
            val segmentPoints = mutableListOf<GeoPoint>()

            // The loader runs on Dispatchers.IO in its own scope, not in the effect's scope, so it
            // keeps going even if the effect leaves composition.
            CoroutineScope(Dispatchers.IO).launch {
                trackPointsLoader(
                    context = context,
                    trackInfo = trackInfo,
                    pointsTrack = pointsTrack,
                    pointsChart = pointsChart,
                    universalPoints = universalPoints,
                    hardStops = hardStops,
                    detailsChart = detailsChart,
                    cameraState = cameraState,
                    segmentPoints = segmentPoints
                )
            }
            // Logs the segment count at the moment of launch, which can come before the loader has
            // filled anything.
            Log.d("track", "Size ${pointsTrack.value.size}")
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(title = { trackTitle(deleting = deleting, trackInfo = trackInfo) },
                navigationIcon = { NavigationIcon(onClick = onClick) },
                actions = {
                    TrackTopBarActions(
                        deleting = deleting, showDropDownMenu = showDropDownMenu,
                        editTrack = editTrack, trackId = trackId, dirty = 0,
                        showExportDialog = showExportDialog, trackInfo = trackInfo,
                        showDeleteDialog = showDeleteDialog, settings = settings,
                        context = context, onClick = onClick, showActivity = showActivity
                    )(this)
                }
            )
        }
    ) { innerPadding ->
        if (deleting.value)
            // The spinner covers the whole body while deleting, so the map and sheet go away
            // before the row is removed.
            Box(modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        else {
            if (pointsTrack.value.isNotEmpty()) {
                OpenStreetMap(modifier = Modifier
                    .fillMaxWidth()
                    .padding(innerPadding),
                    cameraState = cameraState,
                    overlayManagerState = overlayManagerState,
                    onFirstLoadListener = { AddCopyrightOverlay(context = context,
                        overlayManagerState = overlayManagerState)() }) {
                    TrackPolylines(pointsTrack = pointsTrack)(this)
                }

                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(innerPadding),
                    contentAlignment = Alignment.TopEnd
                ) {
                    Column(
                        modifier = Modifier.padding(6.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // These two buttons move the camera to the route's start or end, using the
                        // same pointsTrack and cameraState as the map.
                        FloatingActionButton(onClick = {
                            TrackAnimateToStart(cameraState = cameraState, pointsTrack = pointsTrack)() }) {
                            TrackMapIcons.toStartIcon()
                        }

                        Spacer(modifier = Modifier.height(10.dp))

                        FloatingActionButton(onClick = {
                            TrackAnimateToEnd(pointsTrack = pointsTrack, cameraState = cameraState)() }) {
                            TrackMapIcons.toEndIcon()
                        }

                        Spacer(modifier = Modifier.height(10.dp))
                        // The information button exists only while the sheet is closed, so there
                        // is always one way to bring the sheet back.
                        if (!openBottomSheet.value) {

                            FloatingActionButton(onClick = {
                                TrackOpenSheet(openBottomSheet = openBottomSheet)() }) {
                                TrackMapIcons.informationIcon()
                            }
                        }
                    }
                }
                // The photo list is read once, when this branch first composes; a later change in
                // storage shows up only after the branch is composed anew.
                val photos = remember {
                    mutableStateOf(
                        StorageUtil.photoList(
                            context = context, trackId
                        )
                    )
                }
                val scrollState = rememberScrollState(0)

                if (openBottomSheet.value) {
                    // Closing the sheet by swipe or tapping outside only clears openBottomSheet,
                    // and bottomSheetState keeps its partially expanded step because
                    // skipPartiallyExpanded is false.
                    ModalBottomSheet(
                        onDismissRequest = {
                            openBottomSheet.value = false
                        },
                        sheetState = bottomSheetState,
                        containerColor = MaterialTheme.colorScheme.background
                    ) {
                        TrackSheetContent(
                            scrollState = scrollState,
                            trackInfo = trackInfo,
                            selectImageUris = photos,
                            pointsChart = pointsChart,
                            detailsChart = detailsChart,
                            context = context,
                            detailsFragmentLength = detailsFragmentLength,
                            universalPoints = universalPoints,
                            bottomSheetState = bottomSheetState
                        )(this)
                    }
                }
            } else Box(modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center) {
                // The track is loaded but its route is still empty, so the spinner stays until the
                // loader fills pointsTrack.
                CircularProgressIndicator()
            }

        }

    }


    if (showExportDialog.value) {

        val title = stringResource(R.string.button_export_select)
        // Both export actions follow the same order: set converting, convert on IO, share and
        // reset the flags on Main; ExportDialog triggers them.
        val exportGpx: () -> Unit = {
            exportConverting.value = true
            CoroutineScope(Dispatchers.IO).launch {
                // The file name is the start time plus the extension; a startTime of 12345 gives
                // 12345.gpx, read from 12345.json.
                val exportFileName = trackInfo.value.startTime.toString() + ".gpx"
                // When checkExportGPX returns true the conversion is skipped and the file already
                // in place is shared.
                if (!checkExportGPX(context = context, fileName = exportFileName)) {
                    convertToGPX(
                        context = context,
                        jsonFile = trackInfo.value.startTime.toString() + ".json",
                        outputFile = exportFileName,
                        name = trackInfo.value.title
                    )
                }
                // The file is looked up as filesDir/export/gpx/<name>, and the TCX branch below
                // uses this same folder.
                val fileExport = File(
                    context.filesDir.path + File.separator + "export" + File.separator + "gpx" + File.separator,
                    exportFileName
                )
                // shareFile and the state resets run on the main thread; both flags are cleared
                // only after sharing, so the dialog shows the converting state until then.
                withContext(Dispatchers.Main) {
                    shareFile(context = context, fileToShare = fileExport)
                    exportConverting.value = false
                    showExportDialog.value = false
                }
            }
        }
        val exportTcx: () -> Unit = {
            exportConverting.value = true
            CoroutineScope(Dispatchers.IO).launch {
                val exportFileName = trackInfo.value.startTime.toString() + ".tcx"
                // The same existence check as for GPX decides whether convertToTCX runs.
                if (!checkExportGPX(context = context, fileName = exportFileName)) {
                    // The time value is the start-to-end difference divided by 1000, truncated to
                    // Int; for example, 3 600 500 gives 3600.
                    convertToTCX(
                        context = context,
                        jsonFile = trackInfo.value.startTime.toString() + ".json",
                        outputFile = exportFileName,
                        sport = Sports.getSportTitle(context = context, sportId = trackInfo.value.sport),
                        distance = trackInfo.value.distance,
                        climb = trackInfo.value.climb,
                        decrease = trackInfo.value.decline,
                        time = ((trackInfo.value.endTime - trackInfo.value.startTime) / 1000).toInt()
                    )
                }
                val fileExport = File(
                    context.filesDir.path + File.separator + "export" + File.separator + "gpx" + File.separator,
                    exportFileName
                )
                withContext(Dispatchers.Main) {
                    shareFile(context = context, fileToShare = fileExport)
                    exportConverting.value = false
                    showExportDialog.value = false
                }
            }

        }


        ExportDialog(title = title,
            converting = exportConverting,
            exportGpx = exportGpx,
            exportTcx = exportTcx,
            dismiss = { showExportDialog.value = false }
        )
    }

    if (showDeleteDialog.value) {
        // Order matters: deleting is set first so the body switches to the spinner and the loader
        // cannot start, then the JSON file and photo folder are removed, then the row, and finally
        // onClick leaves the screen.
        val confirm = {
            deleting.value = true


            val file = File(context.filesDir, "${trackInfo.value.startTime}.json")
            try {
                // File.delete reports a missing or locked file by returning false rather than
                // throwing.
                file.delete()
            } catch (e: EOFException) {
                Log.d("my", "File track ${trackInfo.value.startTime}.json not delete")
            }
            try {
                // The id is forced non-null here, and deleteRecursively removes the photo folder
                // with everything in it.
                val filePath = StorageUtil.photoPath(context = context, trackInfo.value.id!!)
                File(filePath).deleteRecursively()
            } catch (e: EOFException) {
                Log.d("my", "Photo path not delete")
            }

            mainViewModel.deleteTrack(trackInfo.value)

            onClick()
        }

        // The dialog only calls confirm or clears showDeleteDialog; nothing is deleted until the
        // user confirms.
        SimpleAlertDialog(
            onDismiss = { showDeleteDialog.value = false },
            onConfirm = confirm,
            title = stringResource(id = R.string.confirm_delete),
            text = stringResource(id = R.string.delete_text),
            icon = Icons.Default.Warning
        )
    }

}

// The camera kept for this screen; null until one is kept, and then the map starts from it.
private var trackCameraState: CameraProperty? = null

/**
 * Top-bar title: the track's title, or the deleting notice while the track is being removed.
 */
@Composable
private fun trackTitle(deleting: MutableState<Boolean>, trackInfo: State<TrackItem>) {
    // Reading both states here means the title recomposes when either deleting or the track row
    // changes.
    Text(text = if (deleting.value) stringResource(R.string.text_deleting) else trackInfo.value.title)
}
