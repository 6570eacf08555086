/*
 * Shows one challenge and formats its dates. Challenge asks MainViewModel.getChallenge for the id
 * when it enters composition. It asks again whenever a pull gesture or the retry button sets the
 * local refreshing flag. It then renders getChallengeState as a spinner while loading, the detail
 * page when error is 0, or an error box with retry for any other non-null error. The page derives
 * day counts, units and a completion percentage from the data; DateBetween turns the raw start and
 * end strings into a compact range.
 */
package com.gardavan.avajp.screens

import android.util.Log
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.gardavan.avajp.MainViewModel
import com.gardavan.avajp.R
import com.gardavan.avajp.repository.RetrofitHelper
import com.gardavan.avajp.utils.ErrorBox
import com.gardavan.avajp.utils.Sports
import com.gardavan.avajp.utils.timerFormatterShort
import java.text.SimpleDateFormat
import java.time.temporal.ChronoUnit
import java.util.Calendar
import java.util.Locale

/**
 * Every value is read from viewModel.getChallengeState on each composition, so a new state from
 * getChallenge redraws the whole page. onClick is both the back action and the exit for a null id.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalMaterialApi::class)
@Composable
fun Challenge(challengeId: Int?, viewModel: MainViewModel = viewModel(factory = MainViewModel.factory), onClick: () -> Unit) {

    // A null id triggers the navigation callback, and nothing below is composed.
    if (challengeId == null) {
        onClick()
        return
    }
    // Created above the branches, so it keeps its position while a reload swaps the column out and
    // back in.
    val scrollState = rememberScrollState()
    // Set by the pull gesture and by the retry button, and read by the refresh check below and by
    // both indicators.
    var refreshing by remember { mutableStateOf(false) }
    // The indicator's spinning state follows the view model's isLoading. The gesture itself only
    // raises the local refreshing flag.
    val pullRefreshState = rememberPullRefreshState(refreshing = viewModel.getChallengeState.value.isLoading,
        onRefresh = { refreshing = true})
    // A constant key runs this once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(key1 = null) {
        viewModel.getChallenge(challengeId!!)
    }
    // This runs during composition while the flag is set. The flag is only cleared by a later
    // recomposition that sees isLoading false.
    if (refreshing) {
        Log.d("my", "Start refresh")
        viewModel.getChallenge(challengeId!!)
    }
    if (!viewModel.getChallengeState.value.isLoading)
        refreshing = false
    var start: Long = 0
    var end: Long = 0
    // Days are computed only when a start date is present and the data carries no error. Otherwise
    // start and end stay 0, which selects the "ended" label and passes end = 0 to the actions.
    if (viewModel.getChallengeState.value.data.start != "" && viewModel.getChallengeState.value.data.error == 0) {
        // The current moment as an Instant, so both differences below are measured from the same
        // point.
        val now = Calendar.getInstance().time.toInstant()
        // Parsing uses the device's default time zone. Locale.ROOT keeps digit parsing independent
        // of the user's locale.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT)
        // Both start and end are expected in this pattern, and DateBetween below parses the same
        // strings with it again.
        val startDate = dateFormat.parse(viewModel.getChallengeState.value.data.start)?.toInstant()
        val endDate = dateFormat.parse(viewModel.getChallengeState.value.data.end)?.toInstant()
        Log.d("nsv", "Date: ${startDate}, ${endDate}")
        // DAYS.between counts whole 24-hour periods and truncates toward zero, so +1 rounds up. A
        // start 36 hours ahead gives 1 + 1 = 2. A start up to 24 hours in the past still gives 0 +
        // 1 = 1.
        start = ChronoUnit.DAYS.between(now, startDate)+1
        // End is rounded the same way: an end 10 hours away gives 0 + 1 = 1, and an end two days
        // past gives -2 + 1 = -1, which falls through to the ended label.
        end = ChronoUnit.DAYS.between(now, endDate)+1
    }
    // The actions receive the computed end count, which is 0 whenever dates were not parsed.
    Scaffold (topBar = {TopAppBar (
        title = { ChallengeTitle() },
        navigationIcon = { ChallengeNavIcon(onClick) },
        actions =  { ChallengeTopBarAction(viewModel, challengeId, end)}
    )}) {  innerPadding ->
        if (viewModel.getChallengeState.value.isLoading) {
            // The spinner replaces the whole page while any load runs, including a pull refresh.
            Row(Modifier.fillMaxSize().padding(8.dp).padding(innerPadding), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator()
            }
        }
        else if (!viewModel.getChallengeState.value.isLoading && viewModel.getChallengeState.value.error == 0) {
            // Only error 0 counts as success. With error still null and no load running, none of
            // the three branches composes and the body stays empty. Wrapping the scrolling column
            // lets the pull gesture start once the column is at its top.
            Box(modifier = Modifier.pullRefresh(pullRefreshState), contentAlignment = Alignment.TopStart) {
                Column(
                    modifier = Modifier.fillMaxSize().verticalScroll(scrollState).padding(innerPadding),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Log.d("my", "Image: \"${RetrofitHelper.BASE_URL}img/challenges/awards/$challengeId.webp\"")
                    // The award image path is built from the id alone: id 7 loads BASE_URL
                    // followed by "img/challenges/awards/7.webp".
                    AsyncImage( model = "${RetrofitHelper.BASE_URL}img/challenges/awards/$challengeId.webp",
                        contentDescription = "Award",
                        modifier = Modifier.padding(20.dp))
                    // The challenge name is the page heading under the award image.
                    Text(viewModel.getChallengeState.value.data.name,
                        style = MaterialTheme.typography.titleLarge)
                    Log.d("my", "start: $start. end: $end")
                    // A positive start count takes precedence. Then days until the end are shown,
                    // and otherwise the challenge is reported as ended.
                    if (start > 0) {
                        Text(
                            stringResource(R.string.started_day, start),
                            style = MaterialTheme.typography.labelMedium
                        )
                    }
                    else if (end > 0) {
                        Text(
                            stringResource(R.string.ended_day, end),
                            style = MaterialTheme.typography.labelMedium
                        )
                    }
                    else {
                        Text(
                            stringResource(R.string.challenge_ended),
                            style = MaterialTheme.typography.labelMedium
                        )
                    }
                    // The sport code from the data is mapped to the icon and title resources used
                    // in the row below.
                    val sport = Sports.getSport(viewModel.getChallengeState.value.data.sport)
                    // The sport sits on the left and the date range on the right, pushed apart by
                    // SpaceBetween.
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Absolute.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Row(
                            Modifier.padding(4.dp),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically
                        )
                        {
                            // The sport title also serves as the icon's content description.
                            Icon(
                                painterResource(sport.iconId), stringResource(sport.titleId),
                                Modifier.size(20.dp)
                            )
                            Text(
                                stringResource(sport.titleId),
                                Modifier.padding(start = 4.dp),
                                style = MaterialTheme.typography.titleMedium
                            )
                        }
                        // The raw strings are passed through unchanged; DateBetween parses them
                        // itself and shows "-" if either one fails.
                        DateBetween(
                            start = viewModel.getChallengeState.value.data.start,
                            end = viewModel.getChallengeState.value.data.end
                        )
                    }
                    Spacer(Modifier.height(20.dp))

                    // Distance and elevation targets are stored in thousandths: 42195 becomes
                    // "42.2". Counts and times set their own text below.
                    val value = viewModel.getChallengeState.value.data.value.toFloat()
                    // This default becomes the target text for distance and elevation. Counts and
                    // times replace it, and other codes keep it.
                    var valueText = String.format(Locale.ROOT, "%.1f", value / 1000)
                    // Type 0 reads as one-time, and every other type reads as periodic.
                    val typeStr = if (viewModel.getChallengeState.value.data.type == 0) stringResource(R.string.challenge_one_time) else stringResource(R.string.challenge_period)
                    var point = ""
                    var ready = "0"
                    var text = ""
                    // Multiplier turning ready/value into the percentage, the same for every
                    // parameter: ready 2500 and value 10000 give 2500 * 100 / 10000 = 25.0.
                    val percentFactor = 100f
                    // Parameter codes: 0 is a count, 1 is distance, 2 is time, 3 is elevation.
                    // Distance and elevation are kept in thousandths and shown with one decimal;
                    // times are kept in seconds and shown in whole minutes.
                    // Any other code keeps the defaults: empty text and unit, ready "0".
                    when (viewModel.getChallengeState.value.data.parameter) {
                        // Counts are shown unscaled and without a unit: ready 3 and value 10 give
                        // "30.0% (3  / 10 )".
                        0 -> {
                            ready = viewModel.getChallengeState.value.data.ready.toString()
                            valueText = viewModel.getChallengeState.value.data.value.toString()
                            // The count sentence gets the raw target and the type word; value 10
                            // with type 0 fills it with 10 and the one-time text.
                            text = stringResource(
                                R.string.challenge_times,
                                viewModel.getChallengeState.value.data.value,
                                typeStr
                            )
                        }
                        1 -> {
                            point = stringResource(R.string.point_km_short)
                            // Locale.ROOT forces a dot as the decimal separator on every device.
                            // 2500 becomes "2.5".
                            ready = String.format(
                                Locale.ROOT,
                                "%.1f",
                                viewModel.getChallengeState.value.data.ready / 1000f
                            )
                            Log.d("my", "Distance = $ready")
                            // dist repeats the valueText formatting for the target sentence: value
                            // 42195 gives "42.2".
                            val dist = String.format(
                                Locale.ROOT,
                                "%.1f",
                                viewModel.getChallengeState.value.data.value / 1000f
                            )
                            text = stringResource(
                                R.string.challenge_distance,
                                dist,
                                typeStr
                            )
                        }
                        // Integer division truncates the minutes shown: 125 of 600 seconds shows
                        // as 2 / 10, while the percentage still uses seconds, 125 * 100 / 600 =
                        // 20.8.
                        2 -> {
                            point = stringResource(R.string.point_minut)
                            ready = (viewModel.getChallengeState.value.data.ready / 60).toString()
                            valueText = (viewModel.getChallengeState.value.data.value / 60).toString()
                            val time = timerFormatterShort(viewModel.getChallengeState.value.data.value)
                            // The time sentence gets the target seconds formatted by
                            // timerFormatterShort, plus the type word.
                            text = stringResource(
                                R.string.challenge_time,
                                time,
                                typeStr
                            )
                        }
                        // Elevation is scaled like distance and uses the same unit resource.
                        3 -> {
                            point = stringResource(R.string.point_km_short)
                            ready = String.format(
                                Locale.ROOT,
                                "%.1f",
                                viewModel.getChallengeState.value.data.ready / 1000f
                            )
                            val dist = String.format(
                                Locale.ROOT,
                                "%.1f",
                                viewModel.getChallengeState.value.data.value / 1000f
                            )
                            // The elevation sentence takes the scaled target and the type word,
                            // the same way the distance sentence does.
                            text = stringResource(
                                R.string.challenge_elevation,
                                dist,
                                typeStr
                            )
                        }
                    }
                    // The progress bar and percentage line are shown only to members. Everyone
                    // sees the target text below.
                    if (viewModel.getChallengeState.value.data.member) {
                        // This is float division, so a value of zero yields Infinity, or NaN when
                        // ready is also zero, rather than throwing.
                        val percent = viewModel.getChallengeState.value.data.ready * percentFactor / viewModel.getChallengeState.value.data.value
                        // The progress lambda takes a 0..1 fraction, so the percentage is divided
                        // by 100. 25.0 draws a quarter-filled bar.
                        LinearProgressIndicator(
                            progress = {
                                percent/100f
                            },
                            modifier = Modifier
                                .fillMaxWidth(0.9f)
                                .height(5.dp)
                        )
                        // The percentage is shown with one decimal. Ready and target use the same
                        // unit suffix.
                        val percentText = String.format(Locale.ROOT, "%.1f", percent)
                        // For distance, ready 2500 of value 10000 gives "25.0% (2.5 <unit> / 10.0
                        // <unit>)", where <unit> is the suffix resource.
                        Text(
                            text = "$percentText% ($ready $point / $valueText $point)",
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = 4.dp),
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.titleSmall
                        )
                        Spacer(Modifier.height(10.dp))
                    }
                    Text(
                        text,
                        modifier = Modifier.padding(4.dp),
                        style = MaterialTheme.typography.labelMedium
                    )
                    Spacer(Modifier.height(20.dp))
                    Text(
                        viewModel.getChallengeState.value.data.description,
                        Modifier.padding(8.dp)
                    )
                    Spacer(Modifier.height(10.dp))
                    // The member count fills the resource's placeholder and does not depend on the
                    // member flag above.
                    Text(
                        stringResource(R.string.challenge_members_count, viewModel.getChallengeState.value.data.members)
                    )
                }
                // Driven by the local refreshing flag, while the state object given to pullRefresh
                // follows isLoading.
                PullRefreshIndicator(refreshing, pullRefreshState, Modifier.align(Alignment.TopCenter).padding(innerPadding))
            }
        }
        else if (!viewModel.getChallengeState.value.isLoading && viewModel.getChallengeState.value.error != null && viewModel.getChallengeState.value.error!=0) {
            // Reached only for a non-zero, non-null error, and that value is used directly as a
            // string resource id.
            Box (modifier = Modifier.padding(innerPadding).fillMaxSize(), contentAlignment = Alignment.Center){
                Column (horizontalAlignment = Alignment.CenterHorizontally) {
                    // The non-null check in the branch condition guarantees that the !! holds
                    // here.
                    ErrorBox(
                        stringResource(viewModel.getChallengeState.value.error!!)
                    )
                    // Retry raises the same flag as a pull gesture, so both paths reload through
                    // the check above.
                    Button(onClick =
                    { refreshing = true },
                        modifier = Modifier.padding(top = 8.dp))
                    {
                        Text(stringResource(R.string.retry_button))
                    }
                }
                // The same indicator is placed over the error view, so it shows while the retry
                // flag is set.
                PullRefreshIndicator(refreshing, pullRefreshState, Modifier.align(Alignment.TopCenter).padding(innerPadding))
            }
        }
    }
}

/**
 * Renders a start and end timestamp as a from/to phrase in a single Text. Both strings are parsed
 * with the same pattern as in Challenge, and the phrase drops the repeated year, or the repeated
 * year and month, when they match.
 */
@Composable
fun DateBetween(start: String, end: String, modifier: Modifier = Modifier) {
    val from = stringResource(R.string.challenge_from)
    val to = stringResource(R.string.challenge_to)
    // Two calendars in the device's default time zone receive the parsed dates.
    val startCal = Calendar.getInstance()
    val endCal = Calendar.getInstance()
    // Any parse failure, including a null result, turns into "-" instead of crashing the row.
    val date = try {
        startCal.time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).parse(start)!!
        endCal.time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).parse(end)!!
        // Month names follow the device's default locale, while parsing stays on Locale.ROOT.
        val startMonth = startCal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault())
        val endMonth = endCal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault())
        // Shared parts are written only once. The same month gives "<from> 1 <to> 31 <month>
        // <year>", and the same year with different months keeps both month names but one year.
        if (startCal.get(Calendar.YEAR) == endCal.get(Calendar.YEAR)) {
            if (startCal.get(Calendar.MONTH) == endCal.get(Calendar.MONTH))
                "$from ${startCal[Calendar.DAY_OF_MONTH]} $to ${endCal[Calendar.DAY_OF_MONTH]} $startMonth ${startCal[Calendar.YEAR]}"
            else "$from ${startCal[Calendar.DAY_OF_MONTH]} $startMonth $to ${endCal[Calendar.DAY_OF_MONTH]} $endMonth ${startCal[Calendar.YEAR]}"
        }
        else "$from ${startCal[Calendar.DAY_OF_MONTH]} $startMonth ${startCal[Calendar.YEAR]} $to ${endCal[Calendar.DAY_OF_MONTH]} $endMonth ${endCal[Calendar.YEAR]}"
    }
    catch (e: Exception) {
        // Both raw inputs are logged under the tag "my" before the placeholder is returned.
        Log.e("my", "Error parse date: $start and $end")
        "-"
    }
    // The caller's modifier applies only to this Text.
    Text(date, modifier = modifier)
}

@Composable
fun ChallengeTitle() {
    // The top bar title is a fixed resource and does not include the challenge name.
    Text(stringResource(R.string.screen_challenge))
}
