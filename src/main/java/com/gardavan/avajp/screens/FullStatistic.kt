/*
 * Shows one athlete's activity statistics, with a sport picker and a year picker above blocks for
 * the month, the chosen year, the overall total and the longest activity. Settings come in as a
 * flow, and a non-empty token triggers the first getFullStat request. The screen then redraws from
 * viewModel.fullStat: a spinner while loading, an error box for a non-zero error id, or the data
 * otherwise. Each picker keeps its choice in remembered state and sends a new request only when
 * the choice changes. The other picker's current value goes into the same request.
 */
package com.gardavan.avajp.screens

import androidx.compose.material3.ExperimentalMaterial3Api
import android.annotation.SuppressLint
import android.util.Log
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.gardavan.avajp.MainViewModel
import com.gardavan.avajp.R
import com.gardavan.avajp.data.SettingsData
import com.gardavan.avajp.data.StatPeriodData
import com.gardavan.avajp.utils.ErrorBox
import com.gardavan.avajp.utils.Sports
import com.gardavan.avajp.utils.distanceFormatter
import com.gardavan.avajp.utils.distancePoint
import com.gardavan.avajp.utils.timerFormatterShort
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.NonCancellable

@OptIn(ExperimentalMaterial3Api::class)
@SuppressLint("SimpleDateFormat")
@Composable
fun FullStatistic(athleteId:Int?, viewModel: MainViewModel = viewModel(factory = com.gardavan.avajp.MainViewModel.factory)) {

    // SettingsData() stands in until the flow emits, so the token check below sees that default on
    // the first composition.
    val settings by viewModel.allSettings.collectAsState(initial = SettingsData())

    val expandedSportMenu = remember { mutableStateOf(false) }
    // Holds a sport id, not a list index; the first request and the label below start with sport
    // id 1.
    val sport = remember { mutableIntStateOf(1) }
    val context = LocalContext.current
    // Locale.ROOT keeps the digits ASCII, so toInt can parse the four-digit year string.
    val currentYear = SimpleDateFormat("yyyy", Locale.ROOT).format(Date())
    Log.d("my", " C DATE is  "  +currentYear.toInt())


    val expandedYearMenu = remember { mutableStateOf(false) }
    // Falls back to a one-element list holding the current year, so years.value[year.intValue] has
    // something to read before the server answers.
    val years = remember { mutableStateOf( listOf(currentYear.toInt()) ) }
    // An index into years.value, not a year value; index 0 of the fallback list is the current
    // year.
    val year = remember { mutableIntStateOf(0) }

    Log.d("my", "years 1: " +years.value.size)

    if (settings.token != "") {
        // The key is constant, so the request starts once when this effect enters composition, not
        // on every recomposition. The call passes only athlete id and sport, so the year is
        // whatever getFullStat's default parameter gives.
        LaunchedEffect(NonCancellable.key) {
            viewModel.getFullStat(athleteId!!, sport = sport.intValue)
        }
    }

    // Each composition reads viewModel.fullStat, so a new loading, error or data value redraws the
    // whole screen.
    if ( viewModel.fullStat.value.isLoading )  {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center )
        {
            CircularProgressIndicator()
        }
    } else {

        if (viewModel.fullStat.value.data.years.isNotEmpty()) {
            // The server list replaces the fallback only when it is non-empty. An empty result
            // keeps the previous list. The selected year keeps its place in the new list, or the
            // first year is selected when the new list lacks it.
            year.intValue = viewModel.fullStat.value.data.years.indexOf(years.value[year.intValue]).coerceAtLeast(0)
            years.value = viewModel.fullStat.value.data.years
            Log.d("my", "years 1: " +years.value.size)
        }

        val errorFullStatId = viewModel.fullStat.value.error

        // A null or zero error means no error; any other value is used as a string resource id.
        if ((errorFullStatId != null) && (errorFullStatId != 0)) {
        ErrorBox(
                text = stringResource(errorFullStatId),
                modifier = Modifier.padding(8.dp)
            )
    } else {
        // SpaceBetween puts the sport picker at the left edge and the year picker at the right.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(15.dp),
            horizontalArrangement = Arrangement.Absolute.SpaceBetween,
            verticalAlignment = Alignment.Top) {


                // The Box wraps the clickable label together with its DropdownMenu, so the menu
                // opens at the label.
                Box(contentAlignment = Alignment.TopStart) {


                    Row(
                        modifier = Modifier.clickable { expandedSportMenu.value = true },
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.Top,
                    ) {

                        Text(text = Sports.getSportTitle(context,sport.intValue))

                        ExposedDropdownMenuDefaults.TrailingIcon(expanded = expandedSportMenu.value)


                    }


                    DropdownMenu(
                        expanded = expandedSportMenu.value,

                        onDismissRequest = { expandedSportMenu.value = false },

                        modifier = Modifier.fillMaxWidth().padding(10.dp),
                    ) {


                        // Picking the sport that is already selected sends no request; in both
                        // cases the menu closes.
                        Sports.getSportListTitle(context).forEach { sportData ->
                            DropdownMenuItem(
                                text = {
                                    Text(sportData.title)
                                },
                                onClick = {
                                        if (sportData.sportId != sport.intValue) {
                                            sport.intValue = sportData.sportId
                                            // The request sends the picked sport id, the same id
                                            // the label and the check below use.
                                            viewModel.getFullStat(athleteId!!, year = years.value[year.intValue], sport = sportData.sportId )
                                        }
                                    expandedSportMenu.value = false
                                },
                                leadingIcon = {
                                    if (sportData.sportId == sport.intValue) {
                                        // The selected sport gets the primary tint, so the leading
                                        // icon marks the current choice.
                                        Icon(painterResource(id = sportData.icon), contentDescription = null,
                                            tint = MaterialTheme.colorScheme.primary)
                                    } else {
                                        Icon(painterResource(id = sportData.icon), contentDescription = null)
                                    }
                                }
                            )
                        }

                    }

                }


                Box(contentAlignment = Alignment.TopStart) {


                    Row(
                        modifier = Modifier.clickable { expandedYearMenu.value = true },
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.Top
                    ) {

                        // Reads the list at the stored index, so it shows a year value rather than
                        // the index.
                        Text(text = years.value[year.intValue].toString())

                        ExposedDropdownMenuDefaults.TrailingIcon(expanded = expandedYearMenu.value)


                    }
                    Log.d("my", "years 3: " +years.value.size)

                    DropdownMenu(
                        expanded = expandedYearMenu.value,

                        onDismissRequest = { expandedYearMenu.value = false },

                        modifier = Modifier.fillMaxWidth().padding(10.dp),
                    ) {

                        // forEachIndexed supplies the index that is saved as the selection, so the
                        // next redraw checks each item by index.
                        years.value.forEachIndexed { index, y ->
                            DropdownMenuItem(
                                text = {
                                    Text(y.toString())
                                },
                                onClick = {
                                    if (index != year.intValue) {
                                        // The index is stored before the request, so the label and
                                        // the year block title switch at once, before the new data
                                        // arrives.
                                        year.intValue = index

                                        // The year sent is the value at the chosen index, not the
                                        // index itself.
                                        viewModel.getFullStat(athleteId!!, year = years.value[index], sport = sport.intValue )
                                    }

                                    expandedYearMenu.value = false
                                }

                            )
                        }

                    }

                }

                }


        // The three blocks read the month, year and total slices of the same response; only the
        // year title shows which year was asked for.
        FullStatisticShow(title = stringResource(R.string.stat_month),data = viewModel.fullStat.value.data.month)

        // The selected year value is passed as a format argument to stat_year, so the title
        // follows the year picker.
        FullStatisticShow(title = stringResource(R.string.stat_year,years.value[year.intValue]),data = viewModel.fullStat.value.data.year)

        FullStatisticShow(title = stringResource(R.string.stat_total),data = viewModel.fullStat.value.data.total)

        Row (
            modifier = Modifier.padding(15.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            Text(stringResource(R.string.longest)+" ", style = MaterialTheme.typography.bodyMedium)
            // The longest distance is shown with toString, not with distanceFormatter, and always
            // gets the short km label after it.
            Text(viewModel.fullStat.value.data.longest.distance.toString(),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.bodyLarge)
            Text(stringResource(R.string.point_km_short), style = MaterialTheme.typography.bodyMedium)
        }

    }
    }
    }

/**
 * Shows one period's count, distance, climb and time as labelled rows under a centred title. It
 * only reads data and keeps no state of its own.
 */
@Composable
fun FullStatisticShow(
    title: String,
    data: StatPeriodData
) {

    Column (
        modifier = Modifier
            .fillMaxWidth()
            .padding(15.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start) {

        Text(
            title,
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 8.dp),
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.titleLarge
        )



            Row (
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top) {
                Text(stringResource(R.string.total_activity)+": ", style = MaterialTheme.typography.bodyMedium)
                Text(data.total.toString(),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.bodyLarge)
            }
            // Padding on an empty Spacer gives it 5dp on each side, which makes a 10dp gap between
            // the rows.
            Spacer(modifier = Modifier.padding(5.dp))
            Row (
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top) {
                Text(stringResource(R.string.distance)+": ", style = MaterialTheme.typography.bodyMedium)
                // Distance goes through plain toString with a fixed km label, unlike climb below.
                Text(data.distance.toString(),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.bodyLarge)
                Text(stringResource(R.string.point_km_short), style = MaterialTheme.typography.bodyMedium)
            }
            Spacer(modifier = Modifier.padding(5.dp))
            Row (
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top) {
            Text(stringResource(R.string.climb)+": ", style = MaterialTheme.typography.bodyMedium)
            // Climb is turned into a Float for both distanceFormatter and distancePoint. The
            // number and its unit resource are chosen from the same value, so they agree.
            Text(distanceFormatter(data.climb.toFloat()),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.bodyLarge)
            Text(stringResource(distancePoint(data.climb.toFloat())), style = MaterialTheme.typography.bodyMedium)
            }
            Spacer(modifier = Modifier.padding(5.dp))
            Row (
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top) {
            Text(stringResource(R.string.time)+": ", style = MaterialTheme.typography.bodyMedium)
            // The time value goes to timerFormatterShort as it is, with no unit label after it.
            Text(timerFormatterShort(data.time),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.bodyLarge)
            }

        }

    }
