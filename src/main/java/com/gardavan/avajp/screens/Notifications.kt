/*
 * Shows notifications from MainViewModel's getNotificationState as a loading, error, empty or
 * populated view, with pull-to-refresh, a delete action and tap navigation. Loading starts once
 * when the screen enters composition, and again after a pull sets the local refreshing flag. Each
 * recomposition reads isLoading, error and data from the same state to choose which view to draw.
 * A tapped item sends its object_id to one of the navigation callbacks, chosen by its numeric
 * type, and a non-empty list also triggers readNotifications.
 */
package com.gardavan.avajp.screens

import android.util.Log

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.gardavan.avajp.MainViewModel
import com.gardavan.avajp.R
import com.gardavan.avajp.utils.ErrorBox
import com.gardavan.avajp.utils.HtmlStyledText
import com.gardavan.avajp.utils.dateStringFormatter

import kotlinx.coroutines.NonCancellable

/**
 * The four show callbacks each receive a tapped item's object_id; onClick is wired only to the
 * back arrow in the top bar.
 */
@OptIn(ExperimentalMaterialApi::class, ExperimentalMaterial3Api::class)
@Composable
fun Notifications(
    showActivity: (Int) -> Unit,
    showAthlete: (Int) -> Unit,
    showChallenge: (Int) -> Unit,
    showSegment: (Int) -> Unit,
    model: MainViewModel = viewModel(factory = MainViewModel.factory),
    onClick: () -> Unit
) {
    // Captured here because dateStringFormatter needs a Context to format each item's date_added.
    val context = LocalContext.current
    // Set by the pull gesture and consumed on the next recomposition below, so the refresh load
    // runs from composition rather than from the gesture callback.
    var refreshing by remember { mutableStateOf(false) }

    // The key is a constant object, so this effect runs once when the screen enters composition
    // and again only if it leaves and re-enters.
    LaunchedEffect(NonCancellable.key) {
       model.loadNotifications()
    }

    // This runs during composition: the flag is cleared straight after the call, so one pull leads
    // to one loadNotifications call on the recomposition that sees the flag set.
    if (refreshing) {
        model.loadNotifications()
        refreshing = false
    }

    Scaffold(topBar = {
        TopAppBar(
            title = { Text(text = stringResource(R.string.notifications)) },
            navigationIcon = {
                IconButton(onClick = onClick) {
                    Icon(
                        imageVector = Icons.Default.ArrowBack,
                        contentDescription = "Localized description"
                    )
                }
            },
            actions = {
                IconButton(
                    onClick = { model.deleteNotifications() },
                    enabled = !model.getNotificationState.value.isLoading && model.getNotificationState.value.data.isNotEmpty()
                ) {
                    Icon(
                        imageVector = Icons.Default.Delete,
                        contentDescription = "Localized description"
                    )
                }
            }
        )
    }) { innerPadding ->
        val pullRefreshState = rememberPullRefreshState(
            refreshing = model.getNotificationState.value.isLoading,
            onRefresh = { refreshing = true }
        )

        // While loading, the whole content is replaced by a centred spinner, so no pull-refresh
        // box or indicator is composed in this state.
        if (model.getNotificationState.value.isLoading) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center,
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding)
            ) {
                CircularProgressIndicator()
            }
        } else if (model.getNotificationState.value.error != 0 && model.getNotificationState.value.error != null) {
            Box(
                modifier = Modifier
                    .pullRefresh(pullRefreshState)
                    .padding(innerPadding),
                contentAlignment = Alignment.TopStart
            ) {
                Column(
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                    modifier = Modifier.fillMaxSize()
                ) {
                    // The check on the enclosing branch rules out null here, so the id is turned
                    // straight into a localized message.
                    ErrorBox(stringResource(model.getNotificationState.value.error!!))
                }
                // This indicator is driven by the model's isLoading, whereas the one in the list
                // branch uses the local refreshing flag.
                PullRefreshIndicator(
                    model.getNotificationState.value.isLoading,
                    pullRefreshState,
                    Modifier.align(Alignment.TopCenter)
                )
            }
        } else {
            Box(
                modifier = Modifier
                    .pullRefresh(pullRefreshState)
                    .fillMaxSize()
                    .padding(innerPadding),
                contentAlignment = Alignment.TopStart
            ) {
                // An empty list shows the no_notifications text, and in that case
                // readNotifications is not called.
                if (model.getNotificationState.value.data.isNotEmpty()) {
                    LazyColumn {
                        items(model.getNotificationState.value.data) { item ->
                            Column(
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.Start,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(5.dp)
                                    .clickable {
                                        // Types 12, 0, 1, 2 and 3 open an activity, 4 and 5 an
                                        // athlete, 6 and 7 a segment, and 11 a challenge. Any
                                        // other type is only logged, so tapping it does nothing
                                        // visible.
                                        when (item.type) {
                                            12, 0, 1, 2, 3 -> {
                                                Log.d("my", "show activity ${item.object_id}")
                                                showActivity(item.object_id)
                                            }

                                            4, 5 -> showAthlete(item.object_id)
                                            6, 7 -> showSegment(item.object_id)
                                            11 -> showChallenge(item.object_id)
                                            else -> Log.d(
                                                "my",
                                                "show else ${item.object_id}, type: ${item.type}"
                                            )
                                        }
                                    }
                            ) {
                                // The item text is HTML and is rendered with styling rather than
                                // shown as raw markup.
                                HtmlStyledText(
                                    html = item.text,
                                    color = MaterialTheme.colorScheme.onPrimaryContainer,
                                    style = MaterialTheme.typography.bodyMedium
                                )
                                // The date sits right-aligned under the text and spans the full
                                // row width.
                                Text(
                                    text = dateStringFormatter(context, item.date_added),
                                    style = MaterialTheme.typography.labelSmall,
                                    color = MaterialTheme.colorScheme.outline,
                                    textAlign = TextAlign.End,
                                    modifier = Modifier
                                        .fillMaxWidth()
                                )
                                HorizontalDivider(thickness = 1.dp)
                            }
                        }
                    }
                    // Runs once when a non-empty list first appears in composition; it is tied to
                    // this branch, so after an empty or error view a later non-empty list runs it
                    // again.
                    LaunchedEffect(NonCancellable.key) {
                        model.readNotifications()
                    }
                } else {
                    Text(
                        text = stringResource(R.string.no_notifications),
                        modifier = Modifier.fillMaxWidth(),
                        textAlign = TextAlign.Center
                    )
                }
                // Shown over the top of the list or empty text, which lets a pull start a refresh
                // from either view.
                PullRefreshIndicator(
                    refreshing,
                    pullRefreshState,
                    Modifier.align(Alignment.TopCenter)
                )
            }
        }
    }
}
