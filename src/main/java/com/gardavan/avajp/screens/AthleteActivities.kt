/*
 * Shows one athlete's activities as a paged list fed by MainViewModel's shared screen state.
 * AthleteActivities asks for the first page once, then picks one view from that state: a spinner
 * while loading, an error box, an empty-list notice, or the cards followed by a footer. Each
 * AthleteActivitiesItem checks whether it is the last loaded card and, if so, asks the view model
 * for the next page, so paging follows scrolling.
 */
package com.gardavan.avajp.screens

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.gardavan.avajp.MainViewModel
import com.gardavan.avajp.R
import com.gardavan.avajp.ScreenState
import com.gardavan.avajp.data.ActivityData
import com.gardavan.avajp.data.SettingsData
import com.gardavan.avajp.utils.ErrorBox
import kotlinx.coroutines.NonCancellable

@Composable
fun AthleteActivities(
    athleteId: Int?,
    showActivity: (Int) -> Unit,
    viewModel: MainViewModel = viewModel(factory = MainViewModel.factory)
) {
    val state = viewModel.state
    val context = LocalContext.current
    // Settings start from a default SettingsData until the flow emits, and are handed down to
    // every card.
    val settings = viewModel.allSettings.collectAsState(initial = SettingsData())

    // The key is a constant, so this first load runs once when the screen enters composition, not
    // on each recomposition; later pages are requested by the items.
    LaunchedEffect(NonCancellable.key){
        viewModel.loadNextItems(athleteId)
    }
    // While any page loads, the whole list is replaced by the spinner.
    if (state.value.isLoading) {
        Box(modifier = Modifier.fillMaxSize(), Alignment.Center) {
            CircularProgressIndicator()
        }
    } else if (!state.value.isLoading && (state.value.error != null && state.value.error != "")) {
        Box(
            modifier = Modifier.fillMaxSize(), Alignment.Center
        ) {
            // the error holds a string resource id
            ErrorBox(stringResource(state.value.error!!.toInt()), Modifier.padding(8.dp))
        }
    } else {
        // Reached only with no load running and no error, so an empty list means nothing was
        // returned.
        if (state.value.items.isEmpty()) {
            Box(modifier = Modifier
                .fillMaxWidth()
                .padding(top = 20.dp), Alignment.Center) {
                Text(
                    text = stringResource(R.string.no_record),
                    color = MaterialTheme.colorScheme.onSurface
                )
            }
        } else {
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .height(600.dp)
            ) {
                items(count = state.value.items.size) { index ->
                    val item = state.value.items[index]
                    AthleteActivitiesItem(index, item, state, viewModel, athleteId, context, settings) {
                        showActivity(item.activity_id)
                    }
                }
                item {
                    DashFooter(state)
                }
            }
        }
    }
}

/**
 * One activity card of the athlete. Reaching the last loaded item asks for the athlete's next
 * page, unless a page is loading or the end is reached.
 */
@Composable
fun AthleteActivitiesItem(
    index: Int,
    item: ActivityData,
    state: State<ScreenState>,
    viewModel: MainViewModel,
    athleteId: Int?,
    context: Context,
    settings: State<SettingsData>,
    onClick: () -> Unit
) {
    // With 10 items loaded, index 9 meets 9 >= 9 and triggers the load; the endReached and
    // isLoading checks stop repeat requests once all pages are in or one is under way.
    if (index >= state.value.items.size - 1 && !state.value.endReached && !state.value.isLoading) {
        // Keyed on index, so the request starts once per last-card index rather than on every
        // recomposition.
        LaunchedEffect(index) { viewModel.loadNextItems(athleteId) }
    }
    DashCard(item, context, settings, AthleteEmptyIntCallback()) { onClick() }
}
