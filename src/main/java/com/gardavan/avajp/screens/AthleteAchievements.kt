/*
 * Shows an athlete's achievements: on first composition it asks the view model to load them, then
 * reads the view model's achievementList state and shows one of four views. These are a spinner
 * while loading, an error box when an error resource id is set, a list of achievement rows, or a
 * "no achievement" message. Each row passes its segment id back through openSegment, so the caller
 * decides where a tap leads.
 */
package com.gardavan.avajp.screens

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.gardavan.avajp.MainViewModel
import com.gardavan.avajp.R
import com.gardavan.avajp.data.AchievementData
import com.gardavan.avajp.utils.ErrorBox
import com.gardavan.avajp.utils.Sports
import com.gardavan.avajp.utils.dateStringFormatter

import kotlinx.coroutines.NonCancellable

@Composable
fun AthleteAchievements(athleteId: Int?, viewModel: MainViewModel = androidx.lifecycle.viewmodel.compose.viewModel(factory = MainViewModel.factory), openSegment: (Int) -> Unit) {
    // The key is a constant, so the load starts once when this screen enters composition and is
    // not restarted if athleteId changes later.
    LaunchedEffect(NonCancellable.key) {
        // athleteId must not be null here, because the !! throws on null.
        viewModel.getAchievements(athleteId!!) }

    val data = viewModel.achievementList.value.data
    val context = LocalContext.current

    val state = viewModel.achievementList.value
    val error = state.error
    val isLoading = state.isLoading

    if (isLoading) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
    } else if (!isLoading && error != null && error != 0) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            ErrorBox(stringResource(error), Modifier.padding(8.dp))
        }
    } else if (data.isNotEmpty()) {
            // The list is held to 400dp of height and scrolls inside it rather than filling the
            // screen.
            LazyColumn(modifier = Modifier
                .fillMaxWidth()
                .height(400.dp)) {
                items(count = data.size) { i ->
                    val achievement = data[i]
                    // Each row's lambda captures its own achievement, so a tap opens that row's
                    // segment_id.
                    AthleteAchievementsItem(achievement, context) { openSegment(achievement.segment_id) }
                }

            }
    } else {
        Box(modifier = Modifier
            .fillMaxWidth()
            .padding(top = 20.dp), contentAlignment = Alignment.Center) {
    Text(
        stringResource(id = R.string.no_achievement),
        color = MaterialTheme.colorScheme.onSurface)
        }
    }
}

/**
 * One achievement: the sport icon, the segment, the title and the date. Tapping it calls onClick.
 */
@Composable
fun AthleteAchievementsItem(achievement: AchievementData, context: Context, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The sport value picks a drawable through Sports.getSportIcon, and a null
        // contentDescription lets screen readers skip the icon.
        Icon(painterResource(Sports.getSportIcon(achievement.sport)), contentDescription = null, modifier = Modifier.size(24.dp))
        Column(modifier = Modifier.padding(start = 8.dp)) {
            Text(achievement.segment_name, style = MaterialTheme.typography.titleMedium)
            Text(achievement.title, style = MaterialTheme.typography.bodyMedium)
            Text(dateStringFormatter(context, achievement.date), style = MaterialTheme.typography.labelSmall)
        }
    }
}
