/*
 * Builds a profile screen with Jetpack Compose from the settings and track flows of MainViewModel.
 * Profile keeps the screen state as remembered MutableStates and passes it down: the statistics
 * block gets the flags that decide which followers or follows bottom sheet is composed, and those
 * sheets fill the shared list and loading states. NoSyncShower lists stored tracks through
 * OneTrack cards, and each card's long-press menu leads to edit, show, GPX or TCX export and
 * delete. Navigation never happens here directly; every move to another screen goes through the
 * callback parameters. FollowerRow draws one followed athlete with an unsubscribe button, and
 * removeAthleteList filters a follower list by athlete id.
 */
package com.gardavan.avajp.screens

import android.util.Log
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.skydoves.flexible.bottomsheet.material3.FlexibleBottomSheet
import com.skydoves.flexible.core.FlexibleSheetSize
import com.skydoves.flexible.core.rememberFlexibleBottomSheetState
import com.gardavan.avajp.MainViewModel
import com.gardavan.avajp.R
import com.gardavan.avajp.data.FollowersData
import com.gardavan.avajp.data.LastActivityData
import com.gardavan.avajp.data.SettingsData
import com.gardavan.avajp.data.StatisticsData
import com.gardavan.avajp.data.ThisWeek
import com.gardavan.avajp.data.TrackItem
import com.gardavan.avajp.utils.ActivityParameter
import com.gardavan.avajp.utils.AddActivityDialog
import com.gardavan.avajp.utils.AthleteAvatar
import com.gardavan.avajp.utils.AthleteStatisticShow
import com.gardavan.avajp.utils.ExportDialog
import com.gardavan.avajp.utils.SimpleAlertDialog
import com.gardavan.avajp.utils.Sports
import com.gardavan.avajp.utils.StorageUtil
import com.gardavan.avajp.utils.checkExportGPX
import com.gardavan.avajp.utils.convertToGPX
import com.gardavan.avajp.utils.convertToTCX
import com.gardavan.avajp.utils.dateLongFormatter
import com.gardavan.avajp.utils.distanceFormatter
import com.gardavan.avajp.utils.distancePoint
import com.gardavan.avajp.utils.shareFile
import com.gardavan.avajp.utils.timerFormatterShort
import java.io.EOFException
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.io.deleteRecursively

@Composable
fun Profile(
    model: MainViewModel = viewModel(factory = MainViewModel.factory),
    openSettings: () -> Unit,
    openLogin: () -> Unit,
    openItem: (Int) -> Unit,
    showAthletesScreen: () -> Unit,
    editTrack: (Int) -> Unit,
    showNotifications: () -> Unit,
    showAthlete: (Int) -> Unit,
    addPost: () -> Unit,
    importFile: () -> Unit,
    addManual: () -> Unit,
    showActivity: (Int) -> Unit
) {
    // Until the settings flow emits, a default SettingsData is used, so the first frame renders
    // with those defaults. Every token and athlete id check on this screen reads this state.
    val settings = model.allSettings.collectAsState(initial = SettingsData())
    // The load flag and the placeholder statistics give AthleteStatisticShow a value to show
    // before loadAthleteStatistics writes real data into these same states.
    val loadingStatistic = remember { mutableStateOf(false) }
    val athleteStatistics = remember {
        mutableStateOf(StatisticsData(last_activity = LastActivityData(), this_week = ThisWeek()))
    }
    val showAddDialog = remember { mutableStateOf(false) }
    // AthleteStatisticShow receives these two flags, and whichever one is true decides which
    // bottom sheet is composed further down.
    val showFollowers = remember { mutableStateOf(false) }
    val showFollows = remember { mutableStateOf(false) }
    // Both loading flags start true, so a sheet opened for the first time shows its spinner before
    // any data arrives. Both lists start empty.
    val followsLoading = remember{mutableStateOf(true)}
    val followersLoading = remember{mutableStateOf(true)}
    val follows = remember{mutableStateOf(listOf<FollowersData>()) }
    val followers =  remember {mutableStateOf(listOf<FollowersData>())}
    // An effect keyed on null runs once each time this branch enters composition. If the token is
    // cleared and set again, the branch leaves and re-enters, and the notification count is
    // fetched again.
    if (settings.value.token != "") LaunchedEffect(null) {
        model.getTotalNotifications()
    }

    // The whole screen scrolls as one column. Any lazy list nested inside it therefore needs a
    // bounded height, which is why NoSyncShower fixes its list at 400 dp.
    Column(
        modifier = Modifier.fillMaxSize()
            .wrapContentSize(Alignment.TopStart)
            .verticalScroll(
                state = rememberScrollState()
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(10.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // With a token, the header shows the avatar, explore, add and notification actions.
            // Without one, it shows only a login row. The settings button after this branch is
            // shown in both cases.
            if (settings.value.token != "") {
                val athleteId = settings.value.athleteId
                val athletName =settings.value.athleteName
                val avatarVer =settings.value.avatarVersion
                // The avatar's click passes the id it was given, which here is the signed-in
                // athlete's own id, the same one the Person button below uses.
                AthleteAvatar(
                    athleteId,  athletName, avatarVer, onClick = {
                        showAthlete(it)
                    }
                )
                IconButton(
                    onClick = {
                        showAthlete(settings.value.athleteId)
                    }, content = {
                        Icon(
                            Icons.Filled.Person,
                            contentDescription = stringResource(id = (R.string.button_explore_athlete))
                        )
                    }
                )
                IconButton(
                    onClick = {
                        showAddDialog.value = true
                    }, content = {
                        Icon(
                            Icons.Filled.Add,
                            contentDescription = stringResource(id = R.string.button_add)
                        )
                    }
                )
                BadgedBox(
                    badge = {
                        if (model.totalNotification.intValue > 0)
                            Badge {
                                Text(model.totalNotification.intValue.toString())
                            }
                    },
                    modifier = Modifier
                        .padding(end = 4.dp)
                        .clickable {
                            showNotifications()
                        },
                    content = {
                        Icon(
                            Icons.Outlined.Notifications,
                            contentDescription = stringResource(R.string.button_notifications)
                        )
                    }
                )
            } else {
                Row(
                    modifier =
                    Modifier
                        .clickable {
                            openLogin()
                        },
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        Icons.Filled.Person,
                        contentDescription = stringResource(id = R.string.button_login)
                    )
                    Text(text = stringResource(id = R.string.button_login))
                }
            }
            IconButton(
                onClick = openSettings, content = {
                    Icon(
                        Icons.Filled.Settings,
                        contentDescription = stringResource(id = R.string.button_settings)
                    )
                }
            )
        }
        //Show add dialog
        if (showAddDialog.value) {
            val title = stringResource(id = (R.string.screen_add))
            // The first three callbacks each hide the dialog before navigating, so the dialog is
            // not still open when this screen comes back. The fourth only closes it.
            AddActivityDialog(title, {
                showAddDialog.value = false
                addPost()
            }, {
                showAddDialog.value = false
                importFile()
            }, {
                showAddDialog.value = false
                addManual()
            }, {
                showAddDialog.value = false
            })
        }

        // Statistics load on Dispatchers.IO, off the main thread, within the effect: leaving the
        // screen cancels the load. Keyed on the athlete id, the load waits for sign-in to store it
        // (after the token) and runs again if it changes.
        if (settings.value.token != "" && settings.value.athleteId != 0) LaunchedEffect(settings.value.athleteId) {
            withContext(Dispatchers.IO) {
                loadAthleteStatistics(loadingStatistic, athleteStatistics, settings)
            }
        }
        
        // Statistics need a session, so without a token only the track list below is shown.
        if (settings.value.token != "")
            AthleteStatisticShow(
                athleteStatistics.value, loadingStatistic.value, showFollowers,
                showFollows,
                showPeriods = true,
                openStatistic = {
                    showAthletesScreen()
                }
            )
        Spacer(Modifier.height(10.dp))
        // The logged flag is worked out from the token here and reaches OneTrack, where it decides
        // whether the "show" menu entry appears.
        NoSyncShower(
            mainViewModel = model, logged = settings.value.token != "", openItem,editTrack,showActivity
        )

        if (showFollowers.value) {
            // Both sheets use the same size fractions of the screen height: 0.9 when fully open,
            // 0.7 in the middle and 0.15 when slightly open.
            val sheetSize =
                FlexibleSheetSize(fullyExpanded = 0.9f, intermediatelyExpanded = 0.7f, slightlyExpanded = 0.15f)
            val bottomSheetState = rememberFlexibleBottomSheetState(
                false,
                showFollowers.value,
                true,
                false,
                true,
                flexibleSheetSize = sheetSize
            )
            // Dismissing either sheet clears both flags, so one swipe down resets whichever sheet
            // was open.
            FlexibleBottomSheet(onDismissRequest = {
                showFollowers.value = false
                showFollows.value = false
            }, sheetState = bottomSheetState,
                containerColor = MaterialTheme.colorScheme.surfaceContainerHigh
            ) {
                Text(
                    text = stringResource(R.string.followers),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 8.dp),
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.titleMedium
                )
                // The spinner and the list or empty text below are composed one after another in
                // the sheet, not as alternatives.
                if (followersLoading.value)
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator()
                    }
                
                // This effect is keyed on null inside the sheet body, so it runs each time the
                // sheet is opened. Closing the sheet removes it from composition, and reopening
                // fetches the followers again. LoadFollowersAction returns a function, which is
                // called at once.
                LaunchedEffect(null) {
                    LoadFollowersAction(followersLoading,settings, followers)()
                }
                if (followers.value.isNotEmpty()) {
                    LazyColumn(modifier = Modifier.fillMaxSize()) {
                                    // FollowerItemContent returns an item lambda, which is called
                                    // here with the lazy item scope and the index. It receives the
                                    // whole list state along with the current list.
                                    items(followers.value.size) { index ->
                                        FollowerItemContent(followers.value, showAthlete, settings, followers)(this, index)
                                    }
                                }
                } else {
                    Text(
                        text = stringResource(id = R.string.no_follows), modifier = Modifier.fillMaxSize(),
                        color = MaterialTheme.colorScheme.secondary,
                        textAlign = TextAlign.Center
                    )
                    // This log call sits in the composition body, so it runs on every
                    // recomposition of the empty branch, not once.
                    Log.d("my", "Empty list")
                }
            }
        }
        if (showFollows.value) {
            val sheetSize =
                FlexibleSheetSize(fullyExpanded = 0.9f, intermediatelyExpanded = 0.7f, slightlyExpanded = 0.15f)
            val bottomSheetState = rememberFlexibleBottomSheetState(
                false,
                showFollows.value,
                true,
                false,
                true,
                flexibleSheetSize = sheetSize
            )
            FlexibleBottomSheet(
                onDismissRequest = {
                    showFollowers.value = false
                    showFollows.value = false
                }, sheetState = bottomSheetState,
                containerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
            ) {
                Text(
                    text = stringResource(R.string.follows),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 8.dp),
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.titleMedium
                )
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 8.dp),
                    horizontalArrangement = Arrangement.End
                ) {
                    // This is the same athlete-search callback the statistics block uses, offered
                    // here so the user can find athletes to follow.
                    OutlinedButton(onClick = {
                        showAthletesScreen()
                    }, content = {
                        Text(
                            text = stringResource(R.string.search_for_athlete),
                            style = MaterialTheme.typography.titleMedium
                        )
                    })
                }
                // As with the followers sheet, keying on null makes the follows reload each time
                // this sheet is opened.
                LaunchedEffect(null) {
                    loadFollows(followsLoading, settings, follows)}
                if (followsLoading.value)
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator()
                    }
                if (follows.value.isNotEmpty()) {
                    LazyColumn(modifier = Modifier.fillMaxSize()) {
                                    // Each row gets the follows state itself, not only its item,
                                    // so a row's action can act on the shared list.
                                    items(follows.value.size) { index ->
                                        FollowerRow(follows.value[index], showAthlete, settings, follows)
                                    }
                                }
                } else {
                    Text(
                        text = stringResource(id = (R.string.no_follows)), modifier = Modifier.fillMaxSize(),
                        color = MaterialTheme.colorScheme.secondary,
                        textAlign = TextAlign.Center
                    )
                }
            }
        }
    }
}

@Composable
fun NoSyncShower(
    mainViewModel: MainViewModel,
    logged: Boolean, onOpenItem: (id: Int) -> Unit,
    editTrack: (Int) -> Unit,    showActivity: (Int) -> Unit
) {
    // With an empty initial list, nothing at all is drawn until the tracks flow emits a non-empty
    // list.
    val trackList = mainViewModel.tracks.collectAsState(initial = emptyList())
    if (trackList.value.isNotEmpty()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 6.dp)
                .background(color = MaterialTheme.colorScheme.secondaryContainer),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        )
        {

            Text(
                text = stringResource(R.string.no_sent)+" (${trackList.value.size})",
                modifier = Modifier.padding(6.dp),
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
        }
        // A fixed 400 dp height gives this lazy list bounded constraints inside the vertically
        // scrolling parent column. An unbounded height there is rejected by Compose at measure
        // time.
        LazyColumn(modifier = Modifier
            .fillMaxWidth()
            .height(400.dp)) {
            // Items have no keys, so each OneTrack's remembered menu and dialog flags belong to a
            // list position, not to a particular track.
            items(trackList.value) { track ->
                OneTrack(track, mainViewModel, logged, onOpenItem, editTrack, showActivity)
            }
        }
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun OneTrack(item: TrackItem, viewModel: MainViewModel, logged: Boolean, onSelect: (Int) -> Unit, editTrack: (Int) -> Unit, showActivity: (Int) -> Unit) {
    // This state is per card: the long-press menu, the delete and export dialogs, and a converting
    // flag that ExportDialog receives.
    val expanded = remember { mutableStateOf(false) }
    val showDeleteDialog = remember { mutableStateOf(false) }
    val showExportDialog = remember { mutableStateOf(false) }
    val exportConverting = remember { mutableStateOf(false) }
    val context = LocalContext.current
    // A plain tap opens the track through onSelect. A long press only opens the menu below.
    Card(
        modifier = Modifier
            .combinedClickable(
                onClick = {
                    Log.d("my", "Clicked: " + item.id)
                    onSelect(item.id!!)
                },
                onLongClick = {
                    expanded.value = true
                }

            )
                .padding(vertical = 2.dp)
            .fillMaxWidth(),
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start

        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(6.dp), horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            )
            {
                Text(text = item.title, style = MaterialTheme.typography.titleMedium)
                // The check mark appears only for a positive activityId. Zero or negative values
                // show no mark.
                if (item.activityId > 0)
                    Icon(Icons.Filled.Check, contentDescription = "Synced")
            }

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(6.dp), horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            )
            {
                // LocalContext.current here is the same context captured above as context.
                Text(text = dateLongFormatter(LocalContext.current, item.startTime))
                Text(Sports.getSportTitle(context, item.sport))
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(6.dp), horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            )

            {
                // The formatter and the unit lookup get the same float, so the number and its unit
                // string come from one value.
                ActivityParameter(
                    R.drawable.distance3,
                    distanceFormatter(item.distance.toFloat()),
                    stringResource(distancePoint(item.distance.toFloat()))
                )
                ActivityParameter(
                    R.drawable.uphil,
                    distanceFormatter(item.climb.toFloat()),
                    stringResource(distancePoint(item.climb.toFloat()))
                )
                // Moving time has no unit label, so an empty string is passed.
                ActivityParameter(R.drawable.time, timerFormatterShort(item.moveTime),"")
            }
        }
    }
    // The menu is anchored to an empty Box composed right after the card, not to the card itself.
    Box(modifier = Modifier, contentAlignment = Alignment.TopStart) {
        DropdownMenu(
            expanded = expanded.value,
            onDismissRequest = { expanded.value = false },

            ) {

            DropdownMenuItem(
                text = { Text(text = stringResource(R.string.button_edit)) },
                onClick = {
                    expanded.value = false
                    editTrack(item.id!!)
                }
            )
            // "Show" is offered only when the logged flag from Profile is true.
            if (logged)
                DropdownMenuItem(
                    text = { Text(text = stringResource(R.string.button_show)) },
                    onClick = {
                        expanded.value = false
                        showActivity(item.id!!)
                    }
                )

            DropdownMenuItem(
                text = { Text(text = stringResource(R.string.button_export_select)) },
                onClick = {
                    expanded.value = false
                    showExportDialog.value = true
                }
            )

            // Delete is offered for activityId zero or above. For example, 0 shows delete but no
            // check mark, while -1 hides delete.
            if (item.activityId >= 0) DropdownMenuItem(
                text = { Text(text = stringResource(R.string.button_delete)) },
                onClick = {
                    expanded.value = false
                    showDeleteDialog.value = true
                }
            )
        }
        //Show Export dialog
        if (showExportDialog.value) {
            val title = stringResource(id = R.string.button_export_select)
            // The export file is named after the start time, so startTime 123456 gives
            // "123456.gpx". It is converted from "123456.json" only when checkExportGPX does not
            // report it as already exported. Otherwise the existing file is shared again.
            ExportDialog(title, exportConverting, {
                exportConverting.value = true
                val fileName = "${item.startTime}.gpx"
                if (!checkExportGPX(context, fileName)) {
                    convertToGPX(context, "${item.startTime}.json", fileName, item.title)
                }
                // The file handed to shareFile is looked up as filesDir/export/gpx/<fileName>,
                // regardless of which branch ran above.
                val file = File(
                    context.filesDir.path + File.separator + "export" + File.separator + "gpx" + File.separator,
                    fileName
                )
                exportConverting.value = false
                shareFile(context, file)
                showExportDialog.value = false
            }, {
                // The TCX branch uses the same existence check and the same export/gpx directory
                // as the GPX branch. Only the extension and the converter differ.
                exportConverting.value = true
                val fileName = "${item.startTime}.tcx"
                if (!checkExportGPX(context, fileName)) {
                    // The last argument is the duration in whole seconds, from the millisecond
                    // timestamps. For example, start 1,000 and end 3,601,000 give 3,600,000 / 1000
                    // = 3600.
                    convertToTCX(
                        context,
                        "${item.startTime}.json",
                        fileName,
                        Sports.getSportTitle(context, item.sport),
                        item.distance,
                        item.climb,
                        item.decline,
                        ((item.endTime - item.startTime) / 1000).toInt()
                    )
                }
                val file = File(
                    context.filesDir.path + File.separator + "export" + File.separator + "gpx" + File.separator,
                    fileName
                )
                exportConverting.value = false
                shareFile(context, file)
                showExportDialog.value = false
            }, {
                showExportDialog.value = false
            })
        }
        if (showDeleteDialog.value) {
            // On confirm, the track is first removed through the view model, then its
            // "<startTime>.json" file in filesDir is deleted, then the photo directory from
            // StorageUtil.photoPath for the track id is deleted recursively, and finally the
            // dialog is closed.
            SimpleAlertDialog(
                onDismiss = {
                    showDeleteDialog.value = false
                },
                onConfirm = {
                    viewModel.deleteTrack(item)
                    val file = File(context.filesDir, "${item.startTime}.json")
                    try {
                        file.delete()
                    } catch (e: EOFException) {
                        Log.d("my", "File track ${item.startTime}.json not delete")
                    }
                    try {
                        val photoPath = StorageUtil.photoPath(context, item.id!!)
                        File(photoPath).deleteRecursively()
                    } catch (e: EOFException) {
                        Log.d("my", "Photo path not delete")
                    }
                    showDeleteDialog.value = false
                },
                title = stringResource(id = R.string.confirm_delete),
                text = stringResource(id = R.string.delete_text),
                icon = Icons.Filled.Warning
            )
        }
    }
}

// Remove any followers with athlete_id
fun removeAthleteList(list: List<FollowersData>, athleteId: Int): List<FollowersData> {
    // The result is a new list, and the input is left unchanged. Order is kept, and every entry
    // with that id is dropped. For example, ids [3, 5, 3] with athleteId 3 give [5], and an empty
    // input gives an empty list.
    val result = emptyList<FollowersData>().toMutableList()
    list.forEach {
        if (it.athlete_id != athleteId) result.add(it)
    }
    return result
}

/**
 * One followed athlete: avatar and name open the athlete, the button unsubscribes from them.
 */
@Composable
fun FollowerRow(
    follower: FollowersData, showAthlete: (Int) -> Unit,
    settings: State<SettingsData>, follows: MutableState<List<FollowersData>>
) {
    // This flag is true while an unsubscribe is running. It disables the button and is passed to
    // UnsubscribeIcon so the icon can reflect the progress.
    val unsubscribeProgress = remember { mutableStateOf(false) }
    Row(
        modifier = Modifier.fillMaxWidth().padding(8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The avatar shows the first and last names joined by a single space, and its click
        // forwards the athlete id straight to showAthlete.
        AthleteAvatar(follower.athlete_id, "${follower.firstname} ${follower.lastname}", follower.version, onClick = showAthlete)
        // UnsubscribeAction builds the click handler from the progress flag, this follower, the
        // settings and the shared follows state. Because of enabled, taps are ignored while a
        // request is in progress, so one row cannot start a second request.
        IconButton(onClick = UnsubscribeAction(unsubscribeProgress, follower, settings, follows), enabled = !unsubscribeProgress.value) {
            UnsubscribeIcon(unsubscribeProgress)
        }
    }
}
