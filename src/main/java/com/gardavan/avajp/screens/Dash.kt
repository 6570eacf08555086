/*
 * Builds the dashboard feed as a pull-to-refresh box over a lazy list of activity cards, with
 * overlays for the empty, first-load and error states. Dash reads the view model's screen state
 * and stored settings, and starts a page load once the token is non-empty. Pull gestures and the
 * retry button only set a refreshing flag, which the next composition turns into a refreshAllItems
 * call. DashListItem asks for the next page when the last loaded card is composed, and DashFooter
 * shows a spinner while that page loads.
 */
package com.gardavan.avajp.screens

import androidx.compose.material.ExperimentalMaterialApi
import android.content.Context
import android.content.res.Configuration
import android.util.Log
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.gardavan.avajp.MainViewModel
import com.gardavan.avajp.R
import com.gardavan.avajp.ScreenState
import com.gardavan.avajp.data.ActivityData
import com.gardavan.avajp.data.SettingsData
import com.gardavan.avajp.utils.ErrorBox
import com.gardavan.avajp.utils.LockScreenOrientation
import kotlinx.coroutines.NonCancellable

@OptIn(ExperimentalMaterialApi::class)
@Composable
fun Dash(
    showActivity: (activityId: Int) -> Unit,
    showAthlete: (athleteId: Int?) -> Unit,
    model: MainViewModel = viewModel(factory = MainViewModel.factory),
    onClick: (index: Int) -> Unit,
) {

    val state = model.state
    val context = LocalContext.current
    // Until the settings flow emits, the default SettingsData is used, so the token check below
    // first sees that default token.
    val settings = model.allSettings.collectAsState(initial = SettingsData())

    if (settings.value.token != "") {
        // The key never changes, so the load runs once each time this branch enters composition,
        // not on every recomposition; if the token empties and returns, it runs again.
        LaunchedEffect(NonCancellable.key) { model.loadNextItems() }
    }

    LockScreenOrientation(orientation = Configuration.ORIENTATION_PORTRAIT)

    // Pull refresh
    val refreshing = remember { mutableStateOf(false) }
    // The indicator follows the challenge loading state, not the feed state read above.
    val loading = model.getChallengeState.value.isLoading
    // onRefresh only raises the flag; the refresh itself happens in the block below.
    val pullRefreshState = rememberPullRefreshState(loading, onRefresh = { refreshing.value = true})
    // Runs during composition: the flag change causes a recomposition that calls refreshAllItems
    // and lowers the flag in the same pass, so one pull or one button press gives one refresh
    // call.
    if (refreshing.value) {
        model.refreshAllItems()
        Log.d("my", "Start refresh")
        refreshing.value = false
    }
    val pullModifier = Modifier.pullRefresh(pullRefreshState)

    // Main wrapping box
    Box(modifier = pullModifier) {
        // Empty warning
        if(state.value.items.isEmpty() && !state.value.isLoading && state.value.error == null) {
            // Shown only when the list is empty, nothing is loading and no error is stored.
            Box(Modifier.fillMaxSize(), Alignment.Center) {
                Text(text = stringResource(id = R.string.text_empty_dash), textAlign = TextAlign.Center)
            }
        }

        // Loading warning
        if(state.value.isLoading && state.value.items.isEmpty()) {
            Box(Modifier.fillMaxSize(), Alignment.Center) {
                CircularProgressIndicator()
                // Clears the stored error while an empty list loads, so the error overlay stays
                // hidden during the retry.
                state.value.error = null
            }
        }

        // Error warning; the error holds a string resource id
        if (!state.value.isLoading && state.value.error != null) {
            // This overlay carries its own pullRefresh modifier, so a pull over the error still
            // reaches the shared state.
            Box(modifier = Modifier
                .pullRefresh(pullRefreshState)
                .fillMaxSize(), Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // The enclosing check ensures error is non-null here; it is read as a string
                    // resource id.
                    ErrorBox(text = stringResource(id = state.value.error!!.toInt()), modifier = Modifier.padding(8.dp))
                    // Uses the same flag as a pull, so a retry goes through the refresh block
                    // above.
                    Button(
                        onClick = { refreshing.value = true },
                        modifier = Modifier.padding(top = 8.dp)
                    ) {
                        Icon(Icons.Outlined.Refresh, null)
                    }
                }
                PullRefreshIndicator(refreshing.value, pullRefreshState, Modifier.align(Alignment.TopCenter))
            }
        }

        // Main lazy items list
        LazyColumn(modifier = Modifier.fillMaxWidth())  {

            // Header
            item {
                DashHeader()
            }

            // Items
            items(state.value.items.size) { index ->
                DashListItem(state, model, showActivity, context, settings, showAthlete, index)
            }

            // Footer
            item {
                DashFooter(state)
            }

        }

        // Pull refresh indicator
        PullRefreshIndicator(refreshing.value, pullRefreshState, Modifier.align(Alignment.TopCenter))

    }


}

@Composable
fun DashHeader() {
    // Leaves a small gap above the first card.
    Spacer(Modifier.height(4.dp))
}

/**
 * One feed card. Reaching the last loaded item asks for the next page, unless a page is loading or
 * the end is reached.
 */
@Composable
fun DashListItem(
    state: State<ScreenState>,
    model: MainViewModel,
    showActivity: (Int) -> Unit,
    context: Context,
    settings: State<SettingsData>,
    showAthlete: (Int?) -> Unit,
    index: Int
) {
    // Fires for the last loaded item: with 20 items, size minus one is 19, so only index 19
    // qualifies, and only while no page is loading and the end is not reached.
    if (index >= state.value.items.size - 1 && !state.value.endReached && !state.value.isLoading) {
        // Keyed on index, so each last position launches one request per entry into composition.
        LaunchedEffect(index) { model.loadNextItems() }
    }
    DashCard(state.value.items[index], context, settings, showAthlete, showActivity)
}

/**
 * The activity card shared by the feed and an athlete's activity list; the like state starts from
 * the item.
 */
@Composable
fun DashCard(
    item: ActivityData,
    context: Context,
    settings: State<SettingsData>,
    showAthlete: (Int) -> Unit,
    showActivity: (Int) -> Unit
) {
    // Keyed on the item, so these values reset when a different item arrives at this position.
    val liked = remember(item) { mutableStateOf(item.like) }
    val loadingLike = remember(item) { mutableStateOf(false) }
    val itemLike = remember(item) { mutableIntStateOf(item.like_count) }
    Card(modifier = Modifier.fillMaxWidth().padding(6.dp)) {
        // DashCardContent returns a function that takes the card's column scope; calling it with
        // this draws the content inside the Card.
        DashCardContent(item, context, settings, liked, showAthlete, 0, showActivity, loadingLike, itemLike)(this)
    }
}

/**
 * A spinner under the list while the next page loads.
 */
@Composable
fun DashFooter(state: State<ScreenState>) {
    // Requires loaded items, because an empty list that is loading already shows the full-screen
    // spinner in Dash.
    if (state.value.isLoading && state.value.items.isNotEmpty()) {
        Box(Modifier.fillMaxWidth().padding(8.dp), Alignment.Center) {
            CircularProgressIndicator()
        }
    }
}
