/*
 * Shows one activity loaded by id through the view model, with its title, author and date, and
 * blocks chosen by the activity type: stats, club header, photos, route map, likes, segment
 * attempts, comments and a comment input. The view model's loaded activity is copied into a local
 * `activity` state, and later comment deletions and additions edit that local copy, not the view
 * model's data. Loading, error and content views are picked from the view model's `progressBar`
 * and `loadingResponse` values. Pull-to-refresh and the retry button both set a `refreshing` flag
 * that a keyed effect turns into a new load request. Flags in local state open the likes modal
 * sheet and the members sheet, and the top-bar actions write to those flags.
 */
package com.gardavan.avajp.screens

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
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
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.skydoves.flexible.bottomsheet.material3.FlexibleBottomSheet
import com.skydoves.flexible.core.FlexibleSheetSize
import com.skydoves.flexible.core.rememberFlexibleBottomSheetState
import com.gardavan.avajp.MainViewModel
import com.gardavan.avajp.R
import com.gardavan.avajp.data.ActivityData
import com.gardavan.avajp.data.CommentsData
import com.gardavan.avajp.data.SettingsData
import com.gardavan.avajp.repository.RetrofitHelper
import com.gardavan.avajp.utils.ActivityParameter
import com.gardavan.avajp.utils.AthleteAvatar
import com.gardavan.avajp.utils.AttemptsList
import com.gardavan.avajp.utils.CommentsList
import com.gardavan.avajp.utils.EditIconButton
import com.gardavan.avajp.utils.ErrorBox
import com.gardavan.avajp.utils.Interested
import com.gardavan.avajp.utils.Likes
import com.gardavan.avajp.utils.ParameterCell
import com.gardavan.avajp.utils.SportLine
import com.gardavan.avajp.utils.dateStringFormatter
import com.gardavan.avajp.utils.timerFormatterUltraShort
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch

/**
 * Builds the whole activity screen from `activityId` and navigation callbacks. It needs
 * `MainViewModel` to fill `oneActivityData`, `progressBar`, `endProgress`, `loadingResponse` and
 * `commentDeleteStat` while it loads and deletes. Every piece of screen state is remembered here
 * and passed down as state holders to the private helpers below, so a helper that writes a flag
 * changes what this function composes next. `onClick` is the back action: the navigation icon
 * calls it, and so does a null id.
 */
@SuppressLint("UnusedMaterial3ScaffoldPaddingParameter")
@OptIn(ExperimentalMaterial3Api::class, ExperimentalMaterialApi::class)
@Composable
fun ShowActivity(activityId: Int?, showAthlete: (Int) -> Unit, showPhotos: (a_id: Int, act_id: Int, start: Int) -> Unit, showMap: (title: String, id: Int, distance: Float) -> Unit, editActivity: (Int) -> Unit, showSegment: (Int) -> Unit, viewModel: MainViewModel, onClick: () -> Unit) {
    // Used by the top-bar likes button to launch a scroll on `scrollState` without blocking the
    // click handler.
    val coroutineScope = rememberCoroutineScope()
    // Starts as an `ActivityData` with no comments, so the content can compose before any data
    // arrives. The deletion handling and `sendComment` later replace the `comments` and
    // `comments_count` fields on the held object itself.
    val activity = remember { mutableStateOf(ActivityData(comments = emptyList())) }
    // Holds the text typed into the comment field. `sendComment` clears it once the comment has
    // been added to the list.
    val commentText = remember { mutableStateOf("") }
    // Set while a comment is being added. It guards `sendComment` against running twice, and
    // `showSendIcon` shows a spinner instead of the send icon while it is true.
    val sendingComment = remember { mutableStateOf(false) }
    // `sendComment` sets this to 1 while it scrolls the comment list and back to 0 when the scroll
    // is done.
    val itemComment = remember { mutableIntStateOf(0) }
    val itemLike = remember { mutableIntStateOf(0) }
    // While this stays true, every recomposition after the view model reports `endProgress` copies
    // the loaded activity into local state again.
    val needsLoad = remember { mutableStateOf(true) }
    // Opens the flexible members sheet in the content branch. The sheet's dismiss callback clears
    // it.
    val showMembers = remember { mutableStateOf(false) }
    // Scroll position of the main content column. The top-bar likes button also scrolls it to
    // `scrollToPosition`.
    val scrollState = rememberScrollState()
    // A y coordinate in root space. Both the top-bar likes button and the send button write it
    // from their layout callbacks, so it holds whichever of them was positioned last.
    val scrollToPosition = remember { mutableFloatStateOf(0F)}
    // Shared by `CommentsList` and `sendComment`, so that a newly added comment can be scrolled
    // into view.
    val lazyCommentsState = rememberLazyListState()
    // Controls the likes modal sheet. The "like" text button and the first tap on the top-bar
    // likes icon set it, and dismissing the sheet clears it.
    val openBottomSheet = remember { mutableStateOf(false) }
    // `skipPartiallyExpanded = true` makes the likes sheet open fully expanded, with no
    // half-height stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Until the settings flow emits, a default `SettingsData` supplies `athleteId` and `token`, so
    // ownership checks and the map request use those defaults at first.
    val settings = viewModel.allSettings.collectAsState(initial = SettingsData())
    val context = LocalContext.current
    // A null id triggers the back action during composition, but the rest of the body still
    // composes. The refresh effect and the map click dereference `activityId` with `!!`, so they
    // rely on a non-null id.
    if(activityId == null) onClick()
    // Pull-to-refresh and the retry button set this flag, and the effect below consumes it.
    var refreshing = remember { mutableStateOf(false)}
    // The effect restarts every time the flag changes and acts only when it is true. After
    // `getActivity` returns, the flag is set to `progressBar`'s current value. If that value is
    // false, the flag drops back to false, so the next pull changes the key from false to true and
    // starts the effect again.
    LaunchedEffect(refreshing.value) {
        Log.d("my", "Start pre refresh")
        if (refreshing.value) {
            Log.d("my", "Start refresh")
            viewModel.getActivity(activityId!!)
            refreshing.value = viewModel.progressBar.value
        }
    }
    // `NonCancellable.key` is a constant key object, so this effect runs once when the screen
    // enters composition, not on each recomposition. A null id skips the request.
    LaunchedEffect(NonCancellable.key) {
        Log.d("snv", "Load activity data")
        activityId?.let { viewModel.getActivity(it) }
    }
    // Assigns a new value only when the view model reports the load as finished, so the
    // placeholder activity stays in place while loading.
    if(needsLoad.value && viewModel.endProgress.value) activity.value = viewModel.oneActivityData.value
    // Acts only on a finished deletion with an error code set and a non-zero comment id. Error 0
    // removes the matching comment locally, and any other code does nothing. For example, comments
    // with ids 5, 7 and 9 and a deleted id of 7 leave 5 and 9, and `comments_count` becomes 2.
    // Setting `error` back to null afterwards keeps the same removal from running on the next
    // recomposition.
    if(viewModel.commentDeleteStat.value.error != null && !viewModel.commentDeleteStat.value.isLoading && viewModel.commentDeleteStat.value.commentId != 0) when (viewModel.commentDeleteStat.value.error) {
        0 -> {
            val neededComments = mutableListOf<CommentsData>()
            activity.value.comments.forEach { it ->
                if(it.comment_id != viewModel.commentDeleteStat.value.commentId) neededComments.add(it)
            }
            activity.value.comments = neededComments
            activity.value.comments_count = neededComments.size
            viewModel.commentDeleteStat.value.error = null
        }
        else -> {

        }
    }
    // Used by the share action to open the activity link outside the app.
    val uriHandler = LocalUriHandler.current
    // pullRefresh
    val pullRefreshState = rememberPullRefreshState(
        viewModel.progressBar.value, { refreshing.value = true }
    )
    // The body picks one of three views: a spinner while `progressBar` is true, an error box while
    // `loadingResponse` is non-zero, or the activity content. The likes modal sheet sits outside
    // that choice.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    showActivityTitle()
                },
                navigationIcon = {
                    showActivityNavigation(onClick)
                },
                actions = {
                    showActivityActions(settings, activity, editActivity, activityId, showMembers, viewModel, uriHandler, context, itemLike, openBottomSheet, coroutineScope, scrollState, scrollToPosition)
                }
            )
        },
    ) { innerPadding ->

        if (viewModel.progressBar.value) {
            // The loading view does not apply `innerPadding`, so the spinner is centred over the
            // whole scaffold area.
            Row(
                modifier = Modifier.fillMaxSize().padding(8.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                CircularProgressIndicator()
            }
        } else if (viewModel.loadingResponse.intValue != 0) {
            // The error view keeps `pullRefresh`, so pulling down retries the load just as the
            // button does.
            Box(
                modifier = Modifier.pullRefresh(pullRefreshState).fillMaxSize().padding(innerPadding),
                contentAlignment = Alignment.TopStart
            ) {
                Column(
                    modifier = Modifier.align(Alignment.Center).padding(4.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Top
                )
                {
                    ErrorBox(
                        stringResource(viewModel.loadingResponse.intValue)
                    )
                    // Shares the same path as pull-to-refresh: the flag starts the keyed effect,
                    // which calls `getActivity`.
                    Button(onClick = { refreshing.value = true }) {
                        showRetryLabel()
                    }
                }
                PullRefreshIndicator(
                    viewModel.progressBar.value, pullRefreshState, Modifier.align(Alignment.TopCenter)
                )
            }
        } else {
            // The content view. `pullRefresh` wraps the scrolling column, and the refresh
            // indicator and members sheet are layered above it in the same box.
            Box(
                modifier = Modifier.pullRefresh(pullRefreshState).fillMaxSize()
                    .padding(innerPadding), contentAlignment = Alignment.TopStart
            ) {
                // All content scrolls in one column driven by `scrollState`. The likes action
                // scrolls this column to a stored y offset.
                Column(
                    modifier = Modifier.fillMaxSize()
                        .verticalScroll(state = scrollState), horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top
                ) {
                    Text(
                        text = activity.value.title,
                        modifier = Modifier.padding(horizontal = 4.dp, vertical = 10.dp),
                        style = MaterialTheme.typography.titleLarge
                    )
                    // Профиль, дата
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Tapping the avatar passes the id it reports to `showAthlete`, which
                        // opens that athlete.
                        AthleteAvatar(activity.value.athlete_id, activity.value.athlete, onClick = { showAthlete(it) })
                        // Types above 4 (club items) show `date_added`, and all other types show
                        // `date_start`.
                        Text(
                            text = dateStringFormatter(LocalContext.current, if(activity.value.type > 4) activity.value.date_added else activity.value.date_start),
                            style = MaterialTheme.typography.labelMedium
                        )
                    }
                    Spacer(Modifier.height(10.dp))
                    // Types 0 and 1 get two stat rows: distance, time and average speed, then
                    // climb, decline and maximum speed. Numbers come from `toString()`, so they
                    // have no rounding or locale formatting.
                    if(activity.value.type < 2) {
                        Box(
                            modifier = Modifier.background(MaterialTheme.colorScheme.surfaceContainerHigh),
                            contentAlignment = Alignment.TopStart
                        ) {
                            Row(
                                modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
                                horizontalArrangement = Arrangement.SpaceAround,
                                verticalAlignment = Alignment.Top
                            ) {
                                ParameterCell(
                                    title = stringResource(id = R.string.distance),
                                    unit = stringResource(id = R.string.point_km_short),
                                    value = activity.value.distance.toString()
                                )
                                ParameterCell(
                                    title = stringResource(id = R.string.time),
                                    unit = "",
                                    value = timerFormatterUltraShort(activity.value.time)
                                )
                                ParameterCell(
                                    title = stringResource(id = R.string.avg_speed),
                                    unit = stringResource(id = R.string.point_kmph),
                                    value = activity.value.speed.toString()
                                )
                            }
                        }
                        Box(
                            modifier = Modifier.background(MaterialTheme.colorScheme.surfaceContainerHigh),
                            contentAlignment = Alignment.TopStart
                        ) {
                            Row(
                                modifier = Modifier.fillMaxWidth().padding( vertical = 10.dp),
                                horizontalArrangement = Arrangement.SpaceAround,
                                verticalAlignment = Alignment.Top
                            ) {
                                ParameterCell(
                                    title = stringResource(id = R.string.climb),
                                    unit = stringResource(id = R.string.point_meter_short),
                                    value = activity.value.climb.toString()
                                )
                                ParameterCell(
                                    title = stringResource(id = R.string.decline),
                                    unit = stringResource(id = R.string.point_meter_short),
                                    value = activity.value.decline.toString()
                                )
                                ParameterCell(
                                    title = stringResource(id = R.string.max_speed),
                                    unit = stringResource(id = R.string.point_kmph),
                                    value = activity.value.max_speed.toString()
                                )
                            }
                        }
                    }
                    // Types above 4 get a club header and a date block. `typesNames[type]` needs
                    // the `activity_types` array to have at least type + 1 entries, so type 6
                    // needs seven.
                    if(activity.value.type > 4) {
                        val typesNames = stringArrayResource(id = R.array.activity_types)
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(6.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Row(
                                modifier = Modifier,
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // The club picture path is built from the club id. For example,
                                // club 8 loads BASE_URL + "/img/clubs/8.jpg".
                                val clubUrl = RetrofitHelper.BASE_URL + "/img/clubs/" + activity.value.club_id + ".jpg"
                                AsyncImage(
                                    model = clubUrl,
                                    contentDescription = "Club",
                                    modifier = Modifier
                                        .size(32.dp)
                                        .clip(CircleShape),
                                    contentScale = ContentScale.Crop,
                                )
                                Text(
                                    text = activity.value.club_name,
                                    modifier = Modifier.padding(horizontal = 6.dp),
                                    style = MaterialTheme.typography.titleMedium
                                )
                            }
                            // Looks up the type name by the raw type number, with no bounds check.
                            Text(
                                modifier = Modifier.padding(horizontal = 6.dp),
                                text = typesNames[activity.value.type]
                            )
                        }
                        Box(
                            contentAlignment = Alignment.TopStart,
                            modifier = Modifier
                                .background(MaterialTheme.colorScheme.secondaryContainer)
                        ) {
                            Row(
                            modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
                            horizontalArrangement = Arrangement.SpaceAround,
                            verticalAlignment = Alignment.Top
                            ) {
                                // Distance, start date and, when present, end date share one row,
                                // spaced evenly across the width.
                                ActivityParameter(R.drawable.distance3, activity.value.distance.toString(), stringResource(id = R.string.point_km_short))
                                ActivityParameter(R.drawable.calendar_month_24, dateStringFormatter(context,activity.value.date_start), "")
                                // The end date appears only for type 6 and only when `date_end` is
                                // set. The icon id 0 is passed to `ActivityParameter` in place of
                                // a drawable.
                                if(activity.value.date_end != null && activity.value.type == 6) ActivityParameter(0, dateStringFormatter(context, activity.value.date_end!!), "")
                            }
                        }
                    }
                    Spacer(Modifier.height(10.dp))
                    // Sport, access and equipment name are passed straight to `SportLine` for
                    // display.
                    SportLine(activity.value.sport,activity.value.access,activity.value.equipment_name)
                    // An empty description hides both the spacer and the text.
                    // `SelectionContainer` lets the reader select and copy the description.
                    if(activity.value.description != "") {
                        Spacer(Modifier.height(10.dp))
                        SelectionContainer {
                            showActivityDescription(activity)
                        }
                    }
                    if(activity.value.photos.isNotEmpty()) {
                        // A single photo is shown full width and cropped. Two or more use a 150 dp
                        // horizontal strip, and each photo's index becomes the start position
                        // passed to `showPhotos`.
                        if(activity.value.photos.size == 1) {
                            // Example: athlete 12, activity 34 and photo name "a.jpg" give
                            // BASE_URL + "/img/photos/12/34/s_a.jpg". The "s_" prefix is put in
                            // front of every stored name.
                            val photo = RetrofitHelper.BASE_URL + "/img/photos/" + activity.value.athlete_id + "/" + activity.value.activity_id + "/s_" + activity.value.photos[0].name
                            AsyncImage(
                                model = photo,
                                modifier = Modifier.padding(6.dp).fillMaxWidth().clickable(onClick = { showPhotos(activity.value.athlete_id, activity.value.activity_id, 0) }),
                                contentDescription = "photo_"+activity.value.photos[0].photo_id,
                                contentScale = ContentScale.Crop,
                            )
                        } else LazyRow(
                            modifier = Modifier.fillMaxWidth().height(150.dp).background(MaterialTheme.colorScheme.surfaceContainerLow),
                            horizontalArrangement = Arrangement.SpaceAround,
                        ) {
                            showPhotoStrip(activity = activity, showPhotos = showPhotos)
                        }
                    }

                    // Only type 0 shows the route map, and an activity id of 0 skips it, so the
                    // map is not requested before an id is loaded.
                    if(activity.value.type == 0 && activity.value.activity_id != 0) {
                        Spacer(Modifier.height(10.dp))
                        // A 4×5 colour matrix with rows for red, green, blue and alpha, each with
                        // four multipliers and an offset. It is applied to the map image only in
                        // dark theme, and the light theme uses no filter.
                        val darkMatrix = floatArrayOf(1.1f, -0.8f, -4.2f, 2.4f, 200f,
                            -2.9f, 2.3f, -1.8f, 1.3f, 220f,
                            -2.7f, -2.2f, 2.1f, 1.9f, 195f,
                            1f, 0f, 0f, 0f, 1f )
                        val colorFilter =
                            if (isSystemInDarkTheme())
                                ColorFilter.colorMatrix(ColorMatrix(darkMatrix))
                            else null
                        // Coil's request builder adds the settings token as a "token" header, so
                        // the map endpoint receives the same token as other calls. If settings
                        // have not emitted yet, the default token is sent.
                        val imgRq = ImageRequest.Builder(context)
                            .addHeader(
                                "token",
                                settings.value.token)
                            .data(RetrofitHelper.BASE_URL + "/index.php?route=api/activity/mapimage&activity_id=" + activity.value.activity_id)
                            .build()
                        // Tapping the map opens the map screen with the title and the screen's id.
                        // The distance argument is always 0f here.
                        AsyncImage(
                            model = imgRq,
                            contentDescription = "map",
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable(onClick = {
                                    showMap(
                                        activity.value.title,
                                        activityId!!,
                                        0f
                                    )
                                }),
                            colorFilter = colorFilter,
                            contentScale = ContentScale.Crop,
                        )
                    }
                    // Shows the like count with a plural word and a button that opens the likes
                    // sheet. The row is hidden when there are no likes.
                    if (activity.value.likes.isNotEmpty()) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Row(
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.Top
                            ) {
                                Text(
                                    stringResource(id = R.string.text_liked),
                                    modifier = Modifier.padding(start = 5.dp),
                                    style = MaterialTheme.typography.bodyMedium
                                )
                                Text(
                                    activity.value.likes.size.toString(),
                                    modifier = Modifier.padding(horizontal = 4.dp),
                                    style = MaterialTheme.typography.bodyMedium
                                )
                                // The singular string is used whenever the count ends in 1. For
                                // example, 1, 11 and 21 all pick `user_one`, and 2 or 12 pick
                                // `user_many`.
                                Text( stringResource( if (activity.value.likes.size % 10 == 1)
                                    R.string.user_one else R.string.user_many
                                ), style = MaterialTheme.typography.bodyMedium )
                            }
                            TextButton(onClick = { openBottomSheet.value = true }) { showLikeLabel() }
                        }
                        HorizontalDivider()
                    }

                    // The header shows the number of attempts. Tapping an attempt in the list goes
                    // through `showSegment`.
                    if(activity.value.attempts.isNotEmpty()) {
                        Spacer(Modifier.height(10.dp))
                        Text(
                            stringResource(R.string.title_attempts, activity.value.attempts.size),
                            modifier = Modifier.padding(horizontal = 5.dp),
                            style = MaterialTheme.typography.titleMedium
                        )
                        Box(
                            modifier = Modifier.fillMaxWidth(),
                            contentAlignment = Alignment.TopStart
                        ) {
                            AttemptsList(activity.value.attempts, showSegment)
                        }
                        HorizontalDivider()
                    }
                    Spacer(Modifier.height(10.dp))
                    // The header counts `comments.size`, while the box height below is chosen from
                    // `comments_count`. The deletion code and `sendComment` update both together.
                    if (activity.value.comments.isNotEmpty()) {
                        Text(
                            stringResource(
                                R.string.title_comments,
                                activity.value.comments.size
                            ),
                            modifier = Modifier.padding(horizontal = 5.dp),
                            style = MaterialTheme.typography.titleMedium
                        )
                    } else {
                        Text(
                            stringResource(R.string.text_no_comments),
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(4.dp),
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    // A fixed box height in dp based on the comment count. For example, 0 comments
                    // give 20, 1 gives 150, 2 give 230, and 3 or more give 400, with the list
                    // scrolling inside that box.
                    val printableHeight = when (activity.value.comments_count) {
                        0 -> 20
                        1 -> 150
                        2 -> 230
                        else -> 400
                    }
                    // The box gives the comment list a bounded height inside the vertically
                    // scrolling column.
                    Box(
                        modifier = Modifier.fillMaxWidth().height(printableHeight.dp),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // Delete requests go to the view model. The outcome comes back through
                        // `commentDeleteStat`, which the block near the top of this function
                        // handles.
                        CommentsList(activity.value.comments, lazyCommentsState, settings.value.athleteId, { showAthlete(it) }) {
                            viewModel.deleteComment(it)
                        }
                    }
                    Row(
                        modifier = Modifier.padding(bottom = 4.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Weights 3 and 0.5 split the row about six to one between the text field
                        // and the send button. Sentence capitalization is requested from the
                        // keyboard.
                        OutlinedTextField(
                            modifier = Modifier.padding(horizontal = 8.dp).fillMaxWidth().weight(3f),
                            value = commentText.value,
                            onValueChange = { commentText.value = it },
                            label = { showCommentLabel() },
                            placeholder = { showCommentPlaceholder() },
                            shape = RoundedCornerShape(18.dp),
                            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences)
                        )
                        // A scope tied to this spot in the composition. The send handler uses it
                        // to launch the scroll to the newest comment.
                        val innerCoroutine = rememberCoroutineScope()
                        // Besides sending, the button records its own root y position into
                        // `scrollToPosition`, which the top-bar likes button later scrolls to.
                        IconButton(
                            onClick = SendCommentClick(settings, sendingComment, activity, commentText, itemComment, innerCoroutine, context, lazyCommentsState),
                            modifier = Modifier.weight(0.5f)
                                .onGloballyPositioned { coordinates ->
                                    scrollToPosition.floatValue = coordinates.positionInRoot().y
                                }
                        ) {
                            // The icon switches to a small spinner while `sendingComment` is true.
                            showSendIcon(sendingComment)
                        }
                    }
                }
                // Drawn after the column in the same box, so it appears above the content at the
                // top centre.
                PullRefreshIndicator(
                    viewModel.progressBar.value, pullRefreshState, Modifier.align(Alignment.TopCenter)
                )
                val onDismissRequest = { showMembers.value = false }
                if (showMembers.value) {
                    // Opens while `showMembers` is true. The three values in `FlexibleSheetSize`
                    // are sheet heights given as fractions of the screen.
                    FlexibleBottomSheet(
                        onDismissRequest = onDismissRequest,
                        sheetState = rememberFlexibleBottomSheetState(
                            false,
                            showMembers.value,
                            true,
                            false,
                            true,
                            flexibleSheetSize = FlexibleSheetSize(0.9f, 0.7f, 0.15f)
                        ),
                        containerColor = MaterialTheme.colorScheme.secondaryContainer
                    ) {
                        // Passes the shared activity state, the athlete callback, the value 0 and
                        // the view model to the sheet content.
                        ActivityBottomSheetContent(activity, showAthlete, 0, viewModel)
                    }
                }
            }
        }
        // Kept outside the loading/error/content choice, so an open likes sheet stays open even if
        // the body switches to the spinner during a refresh.
        if (openBottomSheet.value) {
            ModalBottomSheet(
                onDismissRequest = {
                    // Событие, вызываемое при закрытии нижней таблицы.
                    // Обновите переменную, чтобы скрыть модальный лист.
                    openBottomSheet.value = false
                },
                sheetState = sheetState
            ) {
                // Нижний бар.
                showLikesSheet(activity, showAthlete)
            }
        }
    }
}

/**
 * Fixed app bar title from a string resource. It does not depend on the loaded activity.
 */
@Composable
private fun showActivityTitle() {
    Text(stringResource(R.string.title_activity))
}

/**
 * Back arrow that calls the same `onClick` the screen calls when it gets a null id.
 */
@Composable
private fun showActivityNavigation(onClick: () -> Unit) {
    IconButton(onClick = onClick) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Close") }
}

/**
 * Top-bar actions. An edit button appears only on the viewer's own activity when it has no likes.
 * A members button appears for club types. Share opens a link built from the viewer's athlete id
 * and the activity id. A likes button opens the likes sheet on the first tap. When that sheet is
 * already open, a tap scrolls the content to the last recorded button position.
 */
@Composable
private fun showActivityActions(
    settings: State<SettingsData>,
    activity: MutableState<ActivityData>,
    editActivity: (Int) -> Unit,
    activityId: Int?,
    showMembers: MutableState<Boolean>,
    viewModel: MainViewModel,
    uriHandler: UriHandler,
    context: Context,
    itemLike: MutableIntState,
    openBottomSheet: MutableState<Boolean>,
    coroutineScope: CoroutineScope,
    scrollState: ScrollState,
    scrollToPosition: MutableFloatState,
) {
    // Both conditions must hold: the author id must equal the signed-in athlete id from settings,
    // and the like list must be empty. A single like hides the edit button.
    if(activity.value.athlete_id == settings.value.athleteId && activity.value.likes.isEmpty())
        EditIconButton(activity.value.activity_id, editActivity)
    // Club events and competitions (types 5 and 6) open their participants sheet, where one joins.
    if (activity.value.type > 4)
        IconButton(onClick = { showMembers.value = true }) { Icon(Icons.Default.Groups, stringResource(R.string.members)) }
    // The link format comes from the `link_act` string resource, filled with the settings athlete
    // id and the activity id, then appended to BASE_URL.
    IconButton(onClick = {
        uriHandler.openUri(
            RetrofitHelper.BASE_URL + context.getString(R.string.link_act, settings.value.athleteId, activity.value.activity_id)
        )
    }) { Icon(Icons.Default.Share, "share") }

    // The layout callback stores this button's root y position in the shared `scrollToPosition`,
    // which the send button also writes.
    IconButton(
        modifier = Modifier.onGloballyPositioned { coordinates ->
            scrollToPosition.floatValue = coordinates.positionInRoot().y
        },
        onClick = {
            if (!openBottomSheet.value) openBottomSheet.value = true
            else coroutineScope.launch {
                // Uses the stored root y coordinate, truncated to an Int, as a scroll offset in
                // pixels. For example, a stored 1234.7 scrolls to 1234.
                scrollState.scrollTo(scrollToPosition.floatValue.toInt())
            }
        }
    ) {
        Icon(
            painterResource(id = R.drawable.baseline_people_24),
            contentDescription = "likes"
        )
    }
}

/**
 * Description text with a fixed 18 sp line height. The caller wraps it in a selection container.
 */
@Composable
private fun showActivityDescription(activity: MutableState<ActivityData>) {
    Text(
        text = activity.value.description,
        modifier = Modifier.padding(horizontal = 5.dp),
        lineHeight = 18.sp,
        style = MaterialTheme.typography.bodyMedium
    )
}

/**
 * Types 0 and 1 get the activity-likes title, and every other type gets the general likes title.
 * The athlete callback is passed through so a tap on a liker opens that athlete.
 */
@Composable
private fun showLikesSheet(activity: MutableState<ActivityData>, showAthlete: (Int) -> Unit) {
    Likes(
        stringResource(if(activity.value.type < 2) R.string.title_activity_likes else R.string.title_likes),
        activity.value.likes,
        showAthlete
    )
}

/**
 * Members sheet content: the competitors title always, and the `Interested` list only when
 * `members` is not empty.
 */
@Composable
private fun showMembersSheet(activity: MutableState<ActivityData>, showAthlete: (Int) -> Unit) {
    Text(
        stringResource(R.string.title_competitors),
        modifier = Modifier.padding(6.dp),
        style = MaterialTheme.typography.titleMedium
    )
    if(activity.value.members.isNotEmpty()) Interested(interested = activity.value.members, showAthlete)
}

/**
 * Adds one lazy item per photo. The item index is used both for the photo path and as the start
 * position passed to `showPhotos`, so index 2 opens the viewer at the third photo.
 */
private fun LazyListScope.showPhotoStrip(activity: MutableState<ActivityData>, showPhotos: (a_id: Int, act_id: Int, start: Int) -> Unit) {
    items(activity.value.photos.size) {
        val photo =
            RetrofitHelper.BASE_URL + "/img/photos/" + activity.value.athlete_id + "/" + activity.value.activity_id + "/s_" + activity.value.photos[it].name
        // `fillParentMaxHeight` makes each image as tall as the 150 dp strip, and
        // `ContentScale.Fit` keeps the whole photo visible instead of cropping it.
        AsyncImage(
            model = photo,
            modifier = Modifier
                .fillParentMaxHeight()
                .padding(horizontal = 4.dp)
                .clickable(onClick = {
                    showPhotos(
                        activity.value.athlete_id,
                        activity.value.activity_id,
                        it
                    )
                }),
            contentDescription = "photo_" + activity.value.photos[it].photo_id,
            contentScale = ContentScale.Fit,
        )
    }
}

/**
 * Label for the retry button in the error view.
 */
@Composable
private fun showRetryLabel() {
    Text(stringResource(R.string.button_retry))
}

/**
 * Label for the text button that opens the likes sheet.
 */
@Composable
private fun showLikeLabel() {
    Text(stringResource(id = R.string.button_text_like), style = MaterialTheme.typography.labelMedium)
}

/**
 * Floating label for the comment field.
 */
@Composable
private fun showCommentLabel() {
    Text(stringResource(R.string.label_comment))
}

/**
 * Placeholder shown while the comment field is empty.
 */
@Composable
private fun showCommentPlaceholder() {
    Text(stringResource(R.string.hint_comment))
}

/**
 * Shows a 24 dp spinner while `sendingComment` is true and the send icon otherwise.
 */
@Composable
private fun showSendIcon(sendingComment: MutableState<Boolean>) {
    if (sendingComment.value) CircularProgressIndicator(modifier = Modifier.size(24.dp))
    else Icon(painterResource(id = R.drawable.send_message_icon), contentDescription = "Send")
}

/**
 * Adds a new comment to the local activity: it builds a `CommentsData` from the activity id, the
 * signed-in athlete id and the typed text, then appends it. It updates `comments_count`, clears
 * the input and launches a scroll to the last item. A call made while `sendingComment` is true
 * does nothing. The flag is cleared before the function returns, while the scroll is still running
 * in the launched coroutine.
 */
private fun sendComment(settings: State<SettingsData>, sendingComment: MutableState<Boolean>, activity: MutableState<ActivityData>, commentText: MutableState<String>, itemComment: MutableIntState, coroutineScope: CoroutineScope, context: Context, lazyCommentsState: LazyListState) {
    // Отправка комментария
    if(!sendingComment.value) {
        sendingComment.value = true
        val newComment = CommentsData(
            activity_id = activity.value.activity_id,
            athlete_id = settings.value.athleteId,
            text = commentText.value
        )
        // Concatenation builds a new list rather than adding to the old one. The count is then
        // taken from the new list, so header and box height agree.
        activity.value.comments = activity.value.comments + newComment
        activity.value.comments_count = activity.value.comments.size
        commentText.value = ""
        coroutineScope.launch {
            // The counter stays 1 only for the duration of the scroll, which runs inside the
            // launched coroutine.
            itemComment.intValue = 1
            // The list has at least one entry after the append, so the index is never negative.
            // For example, three comments scroll to index 2.
            lazyCommentsState.scrollToItem(activity.value.comments.size - 1)
            itemComment.intValue = 0
        }
        sendingComment.value = false
    }
}
