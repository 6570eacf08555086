/*
 * Shows an athlete's awards. It asks the view model to load the awards for the given athlete once,
 * then draws from the model's awardList state. The screen shows a spinner while loading and an
 * error message when there is an error; otherwise it shows up to two fixed-height grids. The first
 * grid holds challenge awards, whose taps pass the challenge id to showChallenge; the second holds
 * competition awards.
 */
package com.gardavan.avajp.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage

import com.gardavan.avajp.AwardsState
import com.gardavan.avajp.MainViewModel
import com.gardavan.avajp.R
import com.gardavan.avajp.data.AwardData
import com.gardavan.avajp.data.AwardEventData
import com.gardavan.avajp.repository.RetrofitHelper
import com.gardavan.avajp.utils.ErrorBox
import com.gardavan.avajp.utils.dateStringFormatter
import java.util.Locale

import kotlinx.coroutines.NonCancellable

@Composable
fun AthleteAwards(
    athleteId: Int?,
    showChallenge: (Int) -> Unit,
    model: MainViewModel = viewModel(factory = MainViewModel.factory)
){
    // The key is a fixed object, so the load runs once when this enters composition and not again
    // on recomposition or when athleteId changes. A null athleteId throws here.
    LaunchedEffect(NonCancellable.key) {
        model.getAwards(athleteId!!)
    }
    // The branches are tried in order: loading, then error, then data.
    val state: AwardsState = model.awardList.value
    if(state.isLoading){
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
    } else if (state.error != null && state.error != 0) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ){
            // The non-null assertion relies on the null check in the branch condition.
            ErrorBox(stringResource(state.error!!), modifier = Modifier.padding(8.dp))
        }
    } else {
        // When both lists are empty, only this message appears, because the two blocks below are
        // skipped.
        if (state.data.awards.isEmpty() && state.data.awards_event.isEmpty()) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 20.dp), contentAlignment = Alignment.Center
            ) {
                Text(stringResource(R.string.no_awards))
            }
        }
        if (state.data.awards.isNotEmpty()) {
            Text(stringResource(R.string.awards_challenges))
            // Adaptive columns fit as many 150dp-minimum cells as the width allows. For example,
            // 360dp minus 16dp of padding leaves 344dp, which gives 2 columns. The 400dp height
            // bounds the grid, so it scrolls inside that box.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(150.dp),
                modifier = Modifier.height(400.dp),
                contentPadding = PaddingValues(8.dp) // space around the grid
            ) {
                items(state.data.awards) { award ->
                    AthleteAwardsItem(award, showChallenge)
                }
            }
        }
        if (state.data.awards_event.isNotEmpty()) {
            Text(stringResource(R.string.awards_competitions))
            // With 110dp cells, the same 344dp gives 3 columns.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(110.dp),
                modifier = Modifier.height(400.dp),
                contentPadding = PaddingValues(8.dp) // space around the grid
            ) {
                items(state.data.awards_event) { event ->
                    AthleteAwardsEventItem(event)
                }
            }
        }
    }
}

/**
 * A challenge award: its picture, name and month. Tapping it opens the challenge.
 */
@Composable
fun AthleteAwardsItem(award: AwardData, showChallenge: (Int) -> Unit) {
    // The click area is the whole column, so the image and both labels all open the challenge.
    Column(
        modifier = Modifier
            .padding(4.dp)
            .clickable { showChallenge(award.challenge_id) },
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The image URL is the base URL plus a fixed path and the challenge id with a .webp
        // suffix.
        AsyncImage(
            model = "${RetrofitHelper.BASE_URL}img/challenges/awards/${award.challenge_id}.webp",
            contentDescription = award.name
        )
        Text(award.name, textAlign = TextAlign.Center, style = MaterialTheme.typography.labelMedium)
        // The month is zero-padded to two digits, so month 3 prints as "03." followed by the year.
        // Locale.ROOT keeps the digits the same on every device locale.
        Text(String.format(Locale.ROOT, "%02d.%d", award.month, award.year), style = MaterialTheme.typography.labelSmall)
    }
}

/**
 * A competition award: the event's name and date.
 */
@Composable
fun AthleteAwardsEventItem(event: AwardEventData) {
    Column(
        modifier = Modifier.padding(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(event.name, textAlign = TextAlign.Center, style = MaterialTheme.typography.labelMedium)
        // Formatting the date needs the current context, which is read from the composition.
        Text(dateStringFormatter(LocalContext.current, event.date), style = MaterialTheme.typography.labelSmall)
    }
}
