/*
 * Shows one athlete's profile screen. It loads the profile and short statistics over Retrofit on
 * IO coroutines and writes the results into Compose MutableState holders that the screen reads.
 * The Athlete composable owns all the state. Once a token is present, an effect calls getAthlete
 * and getShortStat, and a pull-to-refresh gesture calls getAthlete again. Failures come back as
 * string resource ids in integer states, and a nonzero id shows an ErrorBox. Subscription changes
 * go through the view model, and its subscribeState is copied into the profile. The follower and
 * follows sheets load their lists each time they open.
 */
package com.gardavan.avajp.screens

import android.util.Log
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.OpenInBrowser
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.skydoves.flexible.bottomsheet.material3.FlexibleBottomSheet
import com.skydoves.flexible.core.FlexibleSheetSize
import com.skydoves.flexible.core.rememberFlexibleBottomSheetState
import com.gardavan.avajp.MainViewModel
import com.gardavan.avajp.R
import com.gardavan.avajp.data.AthleteData
import com.gardavan.avajp.data.FollowersData
import com.gardavan.avajp.data.LastActivityData
import com.gardavan.avajp.data.SettingsData
import com.gardavan.avajp.data.StatisticsData
import com.gardavan.avajp.data.ThisWeek
import com.gardavan.avajp.repository.RetrofitHelper
import com.gardavan.avajp.utils.AthleteAvatar
import com.gardavan.avajp.utils.AthleteStatisticShow
import com.gardavan.avajp.utils.ErrorBox
import com.gardavan.avajp.utils.HtmlStyledText
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import retrofit2.Response

/**
 * The tab argument only seeds the remembered selection at 325, so passing a different tab to an
 * already composed screen does not move the selection. Valid values are 0 to 4, matching the when
 * at 360. The navigation callbacks are only forwarded; this function never calls them itself,
 * except onClick for a null id or the back icon.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalMaterialApi::class)
@Composable
fun Athlete(athleteId: Int?,
            tab:Int=0,
            showActivity:(activityId:Int)->Unit,
            showAthlete:(athleteId: Int) -> Unit,
            editAthlete: () -> Unit,
            showChallenge:(challengeId:Int)->Unit,
            showSegment:(segmentId:Int)->Unit,
            viewModel: MainViewModel = viewModel(factory = MainViewModel.factory),
            onClick: () -> Unit) {
    // Until the settings flow emits, this reads the SettingsData() defaults, so the token check at
    // 133 may fail on the first pass and pass on a later one.
    val settings = viewModel.allSettings.collectAsState(initial = SettingsData())
    val scrollState = rememberScrollState()
    val uriHandler = LocalUriHandler.current
    // athleteData is replaced as a whole by getAthlete on success. Its subscribed field is also
    // overwritten in place at 226.
    val athleteData= remember { mutableStateOf(AthleteData()) }
    // Holds 0 when there is no error, or a string resource id set by getAthlete. A nonzero value
    // makes 186 draw the ErrorBox.
    val athleteResponse= remember { mutableIntStateOf(0) }
    val showDialog = remember { mutableStateOf(false) }
    // Starts true and is passed as the progress flag to getAthlete. The pull-refresh indicators
    // follow this value, not refreshing.
    val loading = remember { mutableStateOf(true) }
    // Zeroed placeholder statistics, so AthleteStatisticShow has data to draw before getShortStat
    // replaces this value.
    val currentStatistic          = remember { mutableStateOf(
        StatisticsData(
            0,0,0,0,
            LastActivityData(),
            ThisWeek(),
        ))
    }
    // These two flags open the bottom sheets at 405 and 485. They are handed to
    // AthleteStatisticShow as MutableState, and closeSheets clears both.
    val showFollowers= remember { mutableStateOf(false) }
    val showFollows= remember { mutableStateOf(false) }
    // Starts false and is set true only inside getShortStat's coroutine, so the spinner at 335
    // appears once that coroutine starts running.
    val statisticLoading= remember { mutableStateOf(false) }
    val currentStatisticResponse       = remember { mutableIntStateOf(0) }
    // Both start true, so a sheet opened for the first time shows its spinner until the loader
    // clears the flag.
    val followsLoading= remember { mutableStateOf(true) }
    val followersLoading= remember { mutableStateOf(true) }
    // Both lists start empty. While they are empty, the sheets also draw the no_follows text, next
    // to the spinner if it is still showing.
    val followsList= remember { mutableStateOf<List<FollowersData>>(emptyList()) }
    val followersList= remember { mutableStateOf<List<FollowersData>>(emptyList()) }
    // Works as a one-shot trigger. The pull gesture sets it true, which re-keys the effect at 116.
    val refreshing= remember { mutableStateOf(false) }

    // Keyed on refreshing.value, so the effect restarts on every flip. A run with false does
    // nothing because of the if.
    LaunchedEffect(refreshing.value) {
        if (refreshing.value) {
            // getAthlete only launches its coroutine and returns at once, so the reset at 124
            // happens before the request finishes. That is why the indicator follows loading
            // instead of this flag.
            getAthlete(
                athleteId!!,
                settings.value.token,
                athleteData,
                athleteResponse,
                loading)
            // Resetting the flag lets the next pull change it from false to true again. Without
            // the reset, a second pull would write an unchanged value and the effect would not run
            // again.
            refreshing.value = false
        }
    }

    // A null id triggers the same callback as the back button, and nothing below is composed.
    if(athleteId==null) {
        onClick()
        return
    }
    // NonCancellable.key is a constant object, so this effect runs once each time this branch
    // enters composition, not on every recomposition. If the token only arrives later, the effect
    // starts then.
    if(settings.value.token!="") {
        LaunchedEffect(NonCancellable.key) {
            Log.d("snv", "Load activity data")
            // Each helper starts its own coroutine and returns immediately. The profile and
            // statistics requests therefore run at the same time, in no fixed order of completion.
            getAthlete(
                athleteId!!,
                settings.value.token,
                athleteData, athleteResponse, loading
            )
            // The error id from getShortStat goes to currentStatisticResponse, kept separate from
            // athleteResponse.
            getShortStat(athleteId!!,settings.value.token,currentStatistic,currentStatisticResponse,statisticLoading)
        }
    }
    // Used as onDismissRequest for both sheets. It clears both flags, whichever sheet is open.
    val closeSheets:() ->Unit = {
        showFollowers.value=false
        showFollows.value=false
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(text = stringResource(id = R.string.title_athlete))
                },
                navigationIcon = {
                    IconButton(onClick = onClick) {
                        Icon(
                            Icons.AutoMirrored.Default.KeyboardArrowLeft,
                            contentDescription = "Back icon"
                        )
                    }
                },
                actions = {
                    if(athleteData.value.athlete_id != 0)
                        IconButton(onClick = AthleteOpenAccount(uriHandler, athleteData)) {
                            Icon(
                                Icons.Default.OpenInBrowser,
                                contentDescription = "Info icon"
                            )
                        }
                    if(athleteData.value.athlete_id==settings.value.athleteId) {
                        IconButton(onClick = { editAthlete() }) {
                            Icon(
                                Icons.Default.Edit,
                                contentDescription = "Edit athlete info",
                            )
                        }
                    }
                }
            )
        }
    ) { padding ->
        val pullRefreshState = rememberPullRefreshState(
            refreshing = loading.value,
            onRefresh = { refreshing.value = true }
        )
        // When an error id is set, the ErrorBox is drawn in its own pull-refresh Box so the user
        // can pull to retry. The content Box at 201 is composed as well.
        if (athleteResponse.intValue != 0)
            Box(Modifier.pullRefresh(pullRefreshState), contentAlignment = Alignment.TopStart) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.TopStart
                ) {
                    // athleteResponse already holds an R.string id, so it is resolved directly.
                    // The guard at 186 keeps 0 from ever being passed here.
                    ErrorBox(text = stringResource(id = athleteResponse.intValue))
                }
                PullRefreshIndicator(
                    loading.value,
                    pullRefreshState,
                    Modifier.align(Alignment.TopCenter),
                    scale = false
                )
            }
        // The scroll state is remembered at 93, so the scroll position survives recompositions
        // caused by loading and tab changes.
        Box(modifier = Modifier.pullRefresh(pullRefreshState), contentAlignment = Alignment.TopStart) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(scrollState)
                    .padding(padding),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 4.dp, vertical = 6.dp),
                    horizontalArrangement = Arrangement.Absolute.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Before the profile loads, the name is built from the default AthleteData
                    // fields. athleteId is the non-null id checked at 129.
                    AthleteAvatar(
                        athleteId = athleteId!!,
                        athleteName = athleteData.value.firstname + " " + athleteData.value.lastname,
                        sizePx = 64,
                        version = athleteData.value.date_modify,
                        location = athleteData.value.location,
                        onClick = {},
                    )

                    // This copies the view model's role into the profile once the subscribe
                    // request has finished; a null role becomes 0. It runs before the buttons
                    // below read subscribed, so the same pass draws the button for the new role.
                    if (viewModel.subscribeState.value.endReached && !viewModel.subscribeState.value.isLoading)
                        athleteData.value.subscribed =
                            viewModel.subscribeState.value.role ?: 0
                    // A subscription button appears only for a loaded profile whose id differs
                    // from the settings athleteId.
                    if (athleteData.value.athlete_id != settings.value.athleteId && athleteData.value.athlete_id != 0) {
                        // Button depends on the subscription state and whether subscribing is allowed
                        if (athleteData.value.subscribed == 0 && athleteData.value.allow_subscribe)
                            // enabled is false only while both the subscribe request and the
                            // profile load are running. For example, with isLoading true and
                            // loading false, the button stays enabled. While the subscribe request
                            // runs, the label becomes my_swimming with a small spinner.
                            Button(
                                onClick = {
                                    viewModel.subscribe(athleteId)
                                },
                                enabled = if (viewModel.subscribeState.value.isLoading && loading.value) false else true
                            ) {
                                if (viewModel.subscribeState.value.isLoading)
                                    Row {
                                        Text(
                                            text = stringResource(id = R.string.my_swimming),
                                            modifier = Modifier
                                                .padding(vertical = 10.dp)
                                                .padding(end = 10.dp)
                                        )
                                        CircularProgressIndicator(
                                            modifier = Modifier.size(16.dp),
                                            color = MaterialTheme.colorScheme.secondary
                                        )
                                    }
                                else
                                    Text(text = stringResource(id = R.string.my_subscribe))
                            }
                        else if (athleteData.value.subscribed == 0 && !athleteData.value.allow_subscribe) {
                            // Logs the two ids compared at 229.
                            Log.d("my","mvvm: ${athleteData.value.athlete_id}, local: ${settings.value.athleteId}")
                            // Same subscribe call as above, shown when subscribed is 0 and
                            // allow_subscribe is false, with the blocking label.
                            Button(
                                onClick = { viewModel.subscribe(athleteId) },
                                enabled = if (viewModel.subscribeState.value.isLoading && loading.value) false else true
                            ) {
                                if (viewModel.subscribeState.value.isLoading)
                                    Row {
                                        Text(
                                            text = stringResource(id = R.string.my_swimming),
                                            modifier = Modifier
                                                .padding(vertical = 10.dp)
                                                .padding(end = 10.dp)
                                        )
                                        CircularProgressIndicator(
                                            modifier = Modifier.size(16.dp),
                                            color = MaterialTheme.colorScheme.secondary
                                        )
                                    }
                                else
                                    Text(text = stringResource(id = R.string.blocking))
                            }
                        } else if (athleteData.value.subscribed == 2)
                            // When subscribed is 2, an outlined button opens the confirmation
                            // dialog instead of calling subscribe directly. The call then happens
                            // in onConfirmation at 393.
                            OutlinedButton(
                                onClick = {
                                    showDialog.value = true
                                },
                                enabled = if (viewModel.subscribeState.value.isLoading && loading.value) false else true
                            ) {
                                if (viewModel.subscribeState.value.isLoading)
                                    Row {
                                        Text(
                                            text = stringResource(id = R.string.my_swimming),
                                            modifier = Modifier
                                                .padding(vertical = 10.dp)
                                                .padding(end = 10.dp)
                                        )
                                        CircularProgressIndicator(
                                            modifier = Modifier.size(16.dp),
                                            color = MaterialTheme.colorScheme.primary
                                        )
                                    }
                                else
                                    Text(text = stringResource(id = R.string.my_unsubscribe))
                            }
                        else if (athleteData.value.subscribed == 1) {
                            // When subscribed is 1, a filled button follows the same dialog flow.
                            // Any other subscribed value shows no button.
                            Button(
                                onClick = {
                                    showDialog.value = true
                                },
                                enabled = if (viewModel.subscribeState.value.isLoading && loading.value) false else true
                            ) {
                                if (viewModel.subscribeState.value.isLoading)
                                    Row {
                                        Text(
                                            text = stringResource(id = R.string.my_swimming),
                                            modifier = Modifier
                                                .padding(vertical = 10.dp)
                                                .padding(end = 10.dp)
                                        )
                                        CircularProgressIndicator(
                                            modifier = Modifier.size(16.dp),
                                            color = MaterialTheme.colorScheme.secondary
                                        )
                                    }
                                else
                                    Text(text = stringResource(id = R.string.my_unsubscribe))
                            }
                        }
                    }
                }
                // The selection is remembered inside the scrolling Column and starts from the tab
                // argument. The statistics callback at 340 sets it to 2, the activities tab.
                val selectedTabIndex = remember { mutableIntStateOf(tab) }
                // The order of these titles must match the when branches at 360: statistic,
                // awards, activities, achievement, about. Reordering one without the other shows
                // the wrong content under a tab.
                val tabTitles =
                    listOf(
                        stringResource(R.string.tab_statistic),
                        stringResource(R.string.tab_awards),
                        stringResource(R.string.tab_activities),
                        stringResource(R.string.tab_achievement),
                        stringResource(R.string.tab_about)
                    )
                Spacer(modifier = Modifier.height(10.dp))
                // In the else branch statisticLoading.value is always false.
                if (statisticLoading.value)
                    Box(modifier=Modifier.fillMaxWidth(), contentAlignment = Alignment.Center){
                        CircularProgressIndicator()
                    }
                else
                    AthleteStatisticShow(statisticData = currentStatistic.value,statisticLoading.value,showFollowers,showFollows){ selectedTabIndex.intValue = 2
                    }
                Spacer(modifier = Modifier.padding(10.dp))
                ScrollableTabRow(
                    selectedTabIndex = selectedTabIndex.intValue,
                    containerColor = MaterialTheme.colorScheme.secondaryContainer
                ) {
                    tabTitles.forEachIndexed { item, title ->
                        Tab(
                            text = {
                                Text(
                                    text = title,
                                    style = MaterialTheme.typography.bodyMedium
                                )
                            },
                            selected = selectedTabIndex.intValue == item,
                            onClick = { selectedTabIndex.intValue = item }
                        )
                    }
                }
                // Only the selected tab's composable is in composition. Switching tabs removes the
                // previous one along with any state it remembered.
                when (selectedTabIndex.intValue) {
                    0 -> FullStatistic(athleteId)
                    1 -> AthleteAwards(athleteId, { showChallenge(it) })
                    2 -> AthleteActivities(athleteId, { showActivity(it) })
                    3 -> AthleteAchievements(athleteId) { showSegment(it) }
                    4 -> {
                        // The about text is rendered as HTML after every "<br />" is removed. An
                        // empty string shows the no_data text instead.
                        if (athleteData.value.about != "") {
                            HtmlStyledText(
                                html = athleteData.value.about.replace("<br />", ""),
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.onPrimaryContainer,
                                modifier = Modifier.padding(5.dp)
                            )
                        } else {
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(top = 20.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                Text(
                                    text = stringResource(R.string.no_data),
                                    color = MaterialTheme.colorScheme.onSurface
                                )
                            }
                        }
                    }
                }
            }
            // This indicator is offset by the Scaffold padding, so it appears below the top bar
            // rather than behind it.
            PullRefreshIndicator(loading.value, pullRefreshState, Modifier.align(Alignment.TopCenter).padding(padding), scale=false)
        }
    }
    // The dialog sits outside the Scaffold and shows while showDialog is true. Confirming calls
    // the same viewModel.subscribe used by the subscribe buttons and then closes the dialog.
    if(showDialog.value) {
        AlertUnsubscribe(
            onDismissRequest = { showDialog.value = false },
            onConfirmation = {
                Log.d("my", "Unsubscribe... " + athleteId)
                viewModel.subscribe(athleteId!!)
                showDialog.value = false
            },
            dialogTitle = stringResource(R.string.confirm_title),
            dialogText = stringResource(R.string.confirm_unsubscribe),
            icon = Icons.Default.Info
        )
    }
    // The sheet sizes are fractions of the available height: 0.9 fully expanded, 0.7 intermediate
    // and 0.15 slight. skipSlightlyExpanded receives showFollowers.value, which is always true
    // inside this block.
    if(showFollowers.value) {
        val sheetSize = FlexibleSheetSize(0.9f, 0.7f, 0.15f)
        FlexibleBottomSheet(
            onDismissRequest = closeSheets,
            sheetState = rememberFlexibleBottomSheetState(
                flexibleSheetSize = sheetSize,
                skipIntermediatelyExpanded = false,
                skipSlightlyExpanded = showFollowers.value
            ),
            containerColor = MaterialTheme.colorScheme.secondaryContainer
        ) {
            Text ( text = stringResource(id = R.string.followers),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start=0.dp,top =0.dp, end =0.dp, bottom=8.dp),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleLarge )
            // The spinner and the list or empty text below are drawn one after another in the
            // sheet content, so they can show at the same time.
            if(followersLoading.value)
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center){
                    CircularProgressIndicator()
                }
            // A null key runs the effect once each time the sheet content enters composition.
            // Closing and reopening the sheet therefore reloads the list.
            LaunchedEffect(null) {
                // settings.value is read once here, so the loader uses the token and athleteId
                // current at the moment the sheet opened.
                getFollowers(followersLoading,athleteId, settings.value,followersList)
            }
            if(followersList.value.isNotEmpty())
                LazyColumn(modifier = Modifier.fillMaxSize()) {
                    // Rows are keyed by position. Both the 50dp row and its avatar navigate to the
                    // listed athlete.
                    items(followersList.value) { item: FollowersData ->
                        val onClick = {
                            showAthlete(item.athlete_id)
                        }
                        Column(
                            modifier = Modifier
                                .height(50.dp)
                                .clickable { onClick() },
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {
                            Box(
                                modifier = Modifier
                                    .fillMaxSize()
                                    .padding(horizontal = 6.dp, vertical = 5.dp),
                                contentAlignment = Alignment.CenterStart
                            ) {
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    verticalAlignment = Alignment.CenterVertically
                                )
                                {
                                    // In the follower list only, entries whose role is 0 get a "
                                    // *" suffix on the name.
                                    AthleteAvatar(
                                        athleteId = item.athlete_id,
                                        athleteName = item.firstname + " " + item.lastname + if (item.role == 0) " *" else "",
                                        sizePx = 40,
                                        version = item.version,
                                        location = "",
                                        onClick = { showAthlete(item.athlete_id) },
                                    )
                                    // The row for the settings user shows the you string instead
                                    // of the name.
                                    Text(
                                        text = if (item.athlete_id == settings.value.athleteId) stringResource(
                                            id = R.string.you
                                        ) else item.firstname + " " + item.lastname + if (item.role == 0) " *" else "",
                                        modifier = Modifier
                                            .padding(start = 8.dp, end = 8.dp, top = 6.dp)
                                            .fillMaxSize(),
                                        color = MaterialTheme.colorScheme.primary,
                                        textAlign = TextAlign.Start
                                    )
                                }
                            }
                        }
                    }
                }
            else{
                Text ( text = stringResource(id = R.string.no_follows),
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.secondary,
                    textAlign = TextAlign.Center)
                Log.d("my","Empty list")
            }
        }
    }
    // Both skip flags are true here, so fully expanded is the only expanded state this sheet uses.
    // The followers sheet also keeps the intermediate state.
    if(showFollows.value) {
        val sheetSize = FlexibleSheetSize(0.9f, 0.7f, 0.15f)
        FlexibleBottomSheet(
            onDismissRequest = closeSheets,
            sheetState = rememberFlexibleBottomSheetState(
                flexibleSheetSize = sheetSize,
                skipIntermediatelyExpanded = true,
                skipSlightlyExpanded = showFollows.value
            ),
            containerColor = MaterialTheme.colorScheme.secondaryContainer
        ) {
            Text ( text = stringResource(id = R.string.follows),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start=0.dp,top =0.dp, end =0.dp, bottom=8.dp),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleLarge )
            LaunchedEffect(null) {
                // FollowsLoader is called with the loading flag, the id, the settings State and
                // the list. The value it returns is invoked with this effect's CoroutineScope.
                FollowsLoader(followsLoading, athleteId, settings, followsList)(this)
            }
            if(followsLoading.value)
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center){
                    CircularProgressIndicator()
                }
            // Like the followers sheet, the list is replaced only when the loader writes
            // followsList. Reopening shows the previous list until new data arrives.
            if(followsList.value.isNotEmpty())
                LazyColumn(modifier = Modifier.fillMaxSize()) {
                    items(followsList.value) { item: FollowersData ->
                        val onClick = {
                            showAthlete(item.athlete_id)
                        }
                        Column(
                            modifier = Modifier
                                .height(50.dp)
                                .clickable { onClick() },
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {
                            Box(
                                modifier = Modifier
                                    .fillMaxSize()
                                    .padding(horizontal = 6.dp, vertical = 5.dp),
                                contentAlignment = Alignment.CenterStart
                            ) {
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    verticalAlignment = Alignment.CenterVertically
                                )
                                {
                                    // Unlike the followers sheet, follows entries get no role
                                    // marker.
                                    AthleteAvatar(
                                        athleteId = item.athlete_id,
                                        athleteName = item.firstname + " " + item.lastname,
                                        sizePx = 40,
                                        version = item.version,
                                        location = "",
                                        onClick = { showAthlete(item.athlete_id) },
                                    )
                                    Text(
                                        text = if (item.athlete_id == settings.value.athleteId) stringResource(
                                            id = R.string.you
                                        ) else item.firstname + " " + item.lastname,
                                        modifier = Modifier
                                            .padding(start = 8.dp, end = 8.dp, top = 6.dp)
                                            .fillMaxSize(),
                                        color = MaterialTheme.colorScheme.primary,
                                        textAlign = TextAlign.Start
                                    )
                                }
                            }
                        }
                    }
                }
            else{
                Text ( text = stringResource(id = R.string.no_follows),
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.secondary,
                    textAlign = TextAlign.Center)
                Log.d("my","Empty list")
            }
        }
    }
}
/**
 * Dismissal outside the buttons is ignored: AlertDialog's onDismissRequest is empty, so only the
 * two buttons call back. Callers must clear their own visibility flag in both callbacks.
 */
@Composable
fun AlertUnsubscribe(
    onDismissRequest: () -> Unit,
    onConfirmation: () -> Unit,
    dialogTitle: String,
    dialogText: String,
    icon: ImageVector,
) {
    AlertDialog(
        onDismissRequest = { },
        confirmButton = {
            TextButton(
                onClick = { onConfirmation() }
            ) {
                Text(stringResource(id = R.string.confirm_unsubscribe_ok))
            }
        },
        dismissButton = {
            TextButton(
                onClick = { onDismissRequest() }
            ) {
                Text(stringResource(id = R.string.confirm_unsubscribe_cancel))
            }
        },
        icon = {
            Icon(icon, contentDescription = "Pause")
        },
        title = {
            Text(text = dialogTitle)
        },
        text = {
            Text(text = dialogText)
        }
    )
}

/**
 * Starts the profile request in a new IO coroutine and returns at once, reporting only through the
 * three states. If error is 0, athlete is replaced and loadingResponse becomes 0. A nonzero error
 * maps to a string id and leaves athlete unchanged. A failed HTTP status gives error_server, an
 * IOException error_unexpected, and any other exception error_connect. A successful response with
 * a null body leaves all three states as they are.
 */
fun getAthlete(
    athleteId: Int,
    token: String,
    athlete: MutableState<AthleteData>,
    loadingResponse: MutableState<Int>,
    progressBar: MutableState<Boolean>,
) {
    // A fresh scope is created on each call and is not tied to the composable. The request keeps
    // running if the screen leaves composition, and refreshing again starts a second, independent
    // request.
    val scope = CoroutineScope(Dispatchers.IO)
    scope.launch(Dispatchers.IO) {
        try {
            // The flag is raised inside the coroutine, not before launch, so it turns true only
            // once the coroutine starts.
            progressBar.value=true
            val retro = RetrofitHelper.authService
            val response: Response<AthleteData> = retro.getAthlete(token, athleteId)
            if (response.isSuccessful) {
                val reply = response.body()
                if (reply != null) {
                    // For example, error 403 becomes R.string.error_forbidden_activity and 500
                    // falls through to R.string.error_unknown. In both cases the previously shown
                    // profile stays.
                    if(reply.error!=0) {
                        loadingResponse.value = when (reply.error) {
                            400 -> R.string.error_400
                            402 -> R.string.error_402
                            403 -> R.string.error_forbidden_activity
                            404 -> R.string.error_no_activity
                            else -> R.string.error_unknown
                        }
                    }
                    else {
                        athlete.value=reply
                        // Resetting to 0 clears an earlier error, so the ErrorBox at 186 goes away
                        // after a later successful refresh.
                        loadingResponse.value = 0
                    }
                    progressBar.value=false
                }
            } else {
                loadingResponse.value = R.string.error_server
                progressBar.value = false
            }
        } catch (e: IOException) {
            loadingResponse.value = R.string.error_unexpected
            Log.e("Logging", "Error JSON parse", e)
            progressBar.value = false
        } catch (e: Exception) {
            Log.e("svhttp", "ACT Error Authentication", e)
            loadingResponse.value = R.string.error_connect
            progressBar.value = false
        }
    }
}
/**
 * Follows the same pattern as getAthlete for the statistics endpoint, with one difference. A
 * successful reply with error 0 replaces athleteStatistic but does not reset loadingResponse, so
 * an earlier error id stays.
 */
fun getShortStat(
    athleteId: Int,
    token:String,
    athleteStatistic: MutableState<StatisticsData>,
    loadingResponse: MutableState<Int>,
    progressBar: MutableState<Boolean>,
){
    val scope=CoroutineScope(Dispatchers.IO)
    scope.launch(Dispatchers.IO) {
        try {
            progressBar.value=true
            val retro = RetrofitHelper.authService
            val statistic    : Response<StatisticsData> = retro.getAthleteStatistic(token, athleteId)
            if (statistic.isSuccessful) {
                val statistics = statistic.body()
                if (statistics != null) {
                    // This uses the same error-to-resource mapping as getAthlete. An error reply
                    // leaves the zeroed placeholder or the last statistics in place.
                    if(statistics.error!=0) {
                        loadingResponse.value = when (statistics.error) {
                            400 -> R.string.error_400
                            402 -> R.string.error_402
                            403 -> R.string.error_forbidden_activity
                            404 -> R.string.error_no_activity
                            else -> R.string.error_unknown
                        }
                    }
                    else
                        athleteStatistic.value                 = statistics
                    // The flag is cleared whether or not the reply carried an error code, but only
                    // when the body is non-null.
                    progressBar.value=false
                }
            } else {
                loadingResponse.value =R.string.error_server
                progressBar.value = false
            }
        } catch (e: IOException) {
            loadingResponse.value=R.string.error_unexpected
            Log.e("Logging", "Error JSON parses", e)
            progressBar.value = false
        } catch (e: Exception) {
            Log.e("svhttp", "ACT Error Authentication", e)
            loadingResponse.value=R.string.error_connect
            progressBar.value = false
        }
    }

}

/**
 * Loads the follower list into followers, as FollowsLoader does for follows, and keeps
 * followersLoading true while the request runs.
 */
fun getFollowers(
    followersLoading: MutableState<Boolean>,
    athleteId: Int?,
    settings: SettingsData,
    followers: MutableState<List<FollowersData>>,
) {
    // Like the other loaders, this launches in a new unscoped IO coroutine and returns at once.
    // Reopening the sheet can start another request while the previous one is still running.
    CoroutineScope(Dispatchers.IO).launch {
        try {
            followersLoading.value = true
            val authService = RetrofitHelper.authService
            // The own profile uses a dedicated endpoint
            val response = if (athleteId != null && settings.athleteId == athleteId)
                authService.getMyFollowers(settings.token)
            else
                authService.getAthleteFollowers(settings.token, athleteId!!)
            if (response.isSuccessful) {
                val answer = response.body()
                // The list is replaced only by a non-null body whose error is 0. Any other reply
                // keeps the list shown before.
                if (answer != null && answer.error == 0)
                    followers.value = answer.followers
            } else
                response.errorBody()?.close()
            // After a completed request, the flag is cleared on every path, whatever the reply.
            // The catch below clears it when an exception is thrown.
            followersLoading.value = false
        } catch (e: Exception) {
            Log.e("svhttp", "Error followers information", e)
            followersLoading.value = false
        }
    }
}
