/*
 * Shows a searchable list of athletes: a top bar with an optional back arrow, a search field, and
 * below it a spinner, an error box or the found athletes. Typing only updates local query state.
 * Submitting calls athletesOnSearch, which checks the query and asks the view model to search. The
 * screen then follows the view model's athleteSearchList state and lists results only when loading
 * is over, no error is set and endReached is true.
 */
package com.gardavan.avajp.screens

import androidx.compose.material3.ExperimentalMaterial3Api
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SearchBar
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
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
import com.gardavan.avajp.data.AthleteData
import com.gardavan.avajp.utils.AthleteAvatar
import com.gardavan.avajp.utils.ErrorBox

/**
 * showBar decides only whether the back arrow appears, and onClick is what that arrow calls. The
 * top bar and its title show in every case.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun Athletes(
    showAthlete: (athleteId: Int) -> Unit,
    model: MainViewModel = viewModel(factory = MainViewModel.factory),
    showBar: Boolean = true,
    onClick: () -> Unit

) {

    // These are held with remember, so they survive recomposition but start over when the
    // composable leaves and re-enters composition.
    val searchString = remember { mutableStateOf("") }
    val searchActive = remember { mutableStateOf(false) }
    // Holds a message shown under the search bar. It is shown only when it is not empty.
    val searchError = remember { mutableStateOf("") }
    // Captured here so that athletesOnSearch, which is not composable, can read string resources.
    val context = LocalContext.current

    Scaffold(
        topBar =  { TopAppBar(
            title = { athletesTitle() },
            navigationIcon = { athletesBackButton(showBar, onClick) },
            actions = { }
        )},

    ) {values: PaddingValues ->
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(values),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {


            // The trailing content block is empty, so the expanded search view has nothing in it.
            // Results are drawn below it in the Column.
            SearchBar(
                query = searchString.value,
                onQueryChange = {
                    searchString.value = it
                },
                onSearch = {
                    athletesOnSearch(it, searchError, model, searchActive, context)
                },
                active = searchActive.value,
                onActiveChange = {
                    searchActive.value = it
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.CenterHorizontally),
                placeholder = { Text(stringResource(R.string.search_athlete)) },
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                ) {
            }
            // This one message line serves both an empty query and a search that found nothing.
            if (searchError.value != "") {
                Text(searchError.value,  modifier = Modifier
                    .fillMaxWidth()
                    .padding(20.dp),
                    textAlign = TextAlign.Center)
            }

            // The states are checked in order: loading, then error, then finished results. When
            // none of them holds, for example when nothing is loading, there is no error and
            // endReached is false, nothing is drawn below the search bar.
            if (model.athleteSearchList.value.isLoading) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator()
                }
            }
            else if ((!model.athleteSearchList.value.isLoading) && model.athleteSearchList.value.error != null) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(10.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // error holds a string resource id, which is resolved here. The branch
                    // condition has already ruled out null.
                    ErrorBox(
                        text = stringResource(model.athleteSearchList.value.error!!)
                    )
                }
            } else if ((!model.athleteSearchList.value.isLoading) && model.athleteSearchList.value.error == null && model.athleteSearchList.value.endReached) {
                val searchData = model.athleteSearchList.value.data
                if (searchData.isNotEmpty()) {

                    LazyColumn(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(10.dp),
                    ) {
                        // The index is not used. Each row passes its athlete id on to showAthlete.
                        itemsIndexed(searchData) { _, it: AthleteData ->
                            athletesItems(menuItem = it, showAthlete = { athleteId ->
                                showAthlete(
                                    athleteId
                                )
                            })
                        }
                    }
                } else {
                    // A finished search with no results and a non-empty query writes the
                    // no-results message into searchError. That message then shows under the
                    // search bar and stays there until the next search is submitted.
                    if (searchString.value.isNotEmpty())
                        searchError.value = stringResource(R.string.no_search_athlete)
                }
            }
        }
    }
}

@Composable
fun athletesTitle() {
    Text(stringResource(R.string.screen_athletes))
}

/**
 * The back button, shown only when the screen has its own bar.
 */
@Composable
fun athletesBackButton(showBar: Boolean, onClick: () -> Unit) {
    // When showBar is false, the navigation icon slot stays empty.
    if (showBar) {
        IconButton(onClick = onClick) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
        }
    }
}

/**
 * Starts the search for the typed name and closes the search view, so the results below show. An
 * empty query asks for input instead of searching.
 */
fun athletesOnSearch(
    query: String,
    searchError: MutableState<String>,
    model: MainViewModel,
    searchActive: MutableState<Boolean>,
    context: Context
) {
    // The search view is closed before the query is checked. This makes the area below visible
    // whether the query is rejected or searched.
    searchActive.value = false
    // isBlank treats a query made only of spaces as empty, so such a query is not sent to the
    // model.
    if (query.isBlank()) {
        searchError.value = context.getString(R.string.error_empty_field)
    } else {
        // Clears any earlier message before a new search starts.
        searchError.value = ""
        model.getAthleteSearch(query)
    }
}

/**
 * One found athlete: avatar, name and location. Tapping it opens the athlete.
 */
@Composable
fun athletesItems(menuItem: AthleteData, showAthlete: (Int) -> Unit) {
    // The first name and last name are joined with one space. date_modify is passed as version,
    // and the showAthlete callback as onClick.
    AthleteAvatar(
        menuItem.athlete_id,
        "${menuItem.firstname} ${menuItem.lastname}",
        version = menuItem.date_modify,
        location = menuItem.location,
        onClick = showAthlete
    )
}
