/*
 * Shows the challenge list screen, with pull-to-refresh and an error state with a retry button.
 * Challenges asks MainViewModel for challenges when it is first composed and again on each
 * refresh, then renders getChallengesState: a card per challenge, a "no challenges" message, or an
 * error. The local isRefreshing flag is shared by the pull gesture, the retry button and the
 * indicator. ChallengeBox turns one ChallengeData into a clickable card that reports the challenge
 * id back through showChallenge.
 */
package com.gardavan.avajp.screens

import androidx.compose.foundation.BorderStroke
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
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.gardavan.avajp.MainViewModel
import com.gardavan.avajp.R
import com.gardavan.avajp.data.ChallengeData
import com.gardavan.avajp.repository.RetrofitHelper
import com.gardavan.avajp.ui.theme.avaGreen
import com.gardavan.avajp.utils.ErrorBox
import com.gardavan.avajp.utils.Sports
import java.util.Locale

@OptIn(ExperimentalMaterialApi::class)
@Composable
fun Challenges(showChallenge: (Int) -> Unit, model: MainViewModel = viewModel(factory = MainViewModel.factory), onClick: () -> Unit) {
    // Set true by a pull or by the retry button and cleared by the refresh effect once
    // getChallenges returns; it also drives the indicator.
    var isRefreshing by remember { mutableStateOf(false) }
    // The gesture's refreshing state follows the model's isLoading, while onRefresh only raises
    // the local flag so the load happens in the effect below.
    val pullRefreshState = rememberPullRefreshState(refreshing = model.getChallengesState.value.isLoading, onRefresh = { isRefreshing = true })

    // The constant key makes this run once, when the screen first enters composition.
    LaunchedEffect(key1 = null) {
        model.getChallenges(null)
    }
    if (isRefreshing) {
        // This effect exists only while isRefreshing is true. Resetting the flag removes it from
        // composition, so the next true value launches it again and reloads.
        LaunchedEffect(key1 = null) {
            model.getChallenges(null)
            isRefreshing = false
        }
    }

    Box(modifier = Modifier
        .pullRefresh(pullRefreshState)
        .fillMaxSize()
        .padding(horizontal = 4.dp))
    {
        // Results are shown only when loading has finished and error is exactly 0. While loading,
        // or when error is null, neither branch renders and only the indicator remains.
        if (!model.getChallengesState.value.isLoading && model.getChallengesState.value.error != null && model.getChallengesState.value.error == 0) {
            if (model.getChallengesState.value.data.challenges.isNotEmpty())
                LazyColumn {
                    item {
                        Text(
                            "Внимание! Страница находится в стадии тестирования.",
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.error,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center
                        )
                    }
                    // Each card's click passes the challenge id from ChallengeBox straight to
                    // showChallenge.
                    items(model.getChallengesState.value.data.challenges) { challenge ->
                        ChallengeBox(
                            challenge,
                            openChallenge = { showChallenge(it) })
                    }
                }
            else
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(stringResource(R.string.no_challenges))
                }
        }
        else if (!model.getChallengesState.value.isLoading && model.getChallengesState.value.error != null && model.getChallengesState.value.error != 0) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    ErrorBox(stringResource(model.getChallengesState.value.error!!))
                    // Retry reuses the pull-to-refresh path by raising the same flag.
                    Button(onClick = { isRefreshing = true }, modifier = Modifier.padding(top = 8.dp)) {
                        Text("Обновить")
                    }
                }
            }
        }
        // Placed last in the Box so it is drawn above the list or error content.
        PullRefreshIndicator(refreshing = isRefreshing, state = pullRefreshState, modifier = Modifier.align(Alignment.TopCenter))

    }
}

/**
 * Builds one card: award image, name, dates, sport, and a goal sentence chosen by
 * challenge.parameter. Clicking the card calls openChallenge with challenge_id.
 */
@Composable
fun ChallengeBox(challenge: ChallengeData, modifier: Modifier = Modifier, openChallenge: (Int) -> Unit) {
    val types = stringArrayResource(R.array.challenge_types)
    // Members get a 2dp avaGreen border; all others get a 1dp secondaryContainer border.
    Card(
        modifier = modifier.clickable { openChallenge(challenge.challenge_id) },
        border = if (challenge.member) BorderStroke(color = avaGreen, width = 2.dp) else BorderStroke(color = MaterialTheme.colorScheme.secondaryContainer, width = 1.dp)
    ) {
        Column(horizontalAlignment = Alignment.Start) {
            Row(modifier = Modifier
                .fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically) {
                // The image path is built from the challenge id, so id 7 loads BASE_URL +
                // "img/challenges/awards/7.webp".
                AsyncImage(model = "${RetrofitHelper.BASE_URL}img/challenges/awards/${challenge.challenge_id}.webp", contentDescription = challenge.name, modifier = Modifier.padding(5.dp))
                Column(modifier = Modifier
                    .fillMaxWidth()
                    .padding(5.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(challenge.name, style = MaterialTheme.typography.titleLarge)
                    DateBetween(challenge.start, challenge.end)
                    // The returned object supplies both the icon and the title resource used in
                    // the row below.
                    val sport = Sports.getSport(challenge.sport)
                    Row(modifier = Modifier.padding(4.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                        Icon(painter = painterResource(sport.iconId), modifier = Modifier.size(20.dp), contentDescription = stringResource(sport.titleId))
                        Text(stringResource(sport.titleId), modifier = Modifier.padding(start = 4.dp), style = MaterialTheme.typography.titleMedium)
                    }
                }
            }

            // Type 0 reads as one-time; every other value reads as periodic.
            val type = if (challenge.type == 0) stringResource(R.string.challenge_one_time) else stringResource(R.string.challenge_period)
            // Parameter 0 formats value as a count. Parameter 2 passes value unchanged to the time
            // string. Parameters 1 and 3 divide by 1000. Any other parameter leaves the text
            // empty.
            val text = when(challenge.parameter) {
                0 -> stringResource(R.string.challenge_times, challenge.value, type)
                // The distance is truncated, so 12500 becomes 12.5 and then 12. The label is taken
                // from the challenge_types array at index challenge.type, not from the type string
                // above.
                1 -> stringResource(R.string.challenge_distance, (challenge.value.toFloat() / 1000).toInt(), types[challenge.type])
                2 -> stringResource(R.string.challenge_time, challenge.value, type)
                // This keeps one decimal and a short km unit. Locale.ROOT makes the decimal mark a
                // dot, so 12500 becomes "12.5" followed by the unit.
                3 -> stringResource(R.string.challenge_time, "%.1f %s".format(Locale.ROOT, (challenge.value.toFloat() / 1000), stringResource(R.string.point_km_short)), type)
                else -> ""
            }

            Text(text, modifier = Modifier
                .fillMaxWidth()
                .padding(5.dp), textAlign = TextAlign.Center)
        }
    }
    // The spacer is emitted after the card, outside it, so it adds an 8dp gap below each card in
    // the list.
    Spacer(modifier = Modifier.height(8.dp))
}
