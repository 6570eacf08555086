/*
 * Draws the home screen, locked to portrait. A scrollable row of three tabs decides whether
 * Challenges, Dash or Athletes fills the space below it. Taps on items in those views go to the
 * navigation callbacks passed in. On the Dash tab an add button opens a dialog: three of its
 * actions close it and then call addPost, importFile or addManual, and the last only closes it.
 * The selected tab and the dialog's visibility are held in remembered local state.
 */
package com.gardavan.avajp.screens

import android.content.pm.ActivityInfo
import android.util.Log
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.gardavan.avajp.R
import com.gardavan.avajp.ui.theme.avaMain
import com.gardavan.avajp.utils.AddActivity
import com.gardavan.avajp.utils.AddActivityDialog
import com.gardavan.avajp.utils.LockScreenOrientation

@Composable
fun Main(
    showActivity: (Int) -> Unit,
    showAthlete: (Int) -> Unit,
    showChallenge: (Int) -> Unit,
    importFile: () -> Unit,
    addManual: () -> Unit,
    addPost: () -> Unit,
    tab: Int = 1
) {
    Log.d("nsv", "tab: $tab")
    LockScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)

    // remember has no key, so the tab argument only sets the first index; a different tab passed
    // on a later recomposition does not change the selection.
    var state = remember { mutableIntStateOf(tab) }
    var showAddDialog by remember { mutableStateOf(false) }
    // Title order must match the indices handled in the when below: 0 challenges, 1 dash, 2
    // athletes.
    var tabs = listOf(
        stringResource(R.string.tab_challenges),
        stringResource(R.string.tab_dash),
        stringResource(R.string.tab_athletes)
    )
    if (showAddDialog) {
        // Each action first sets showAddDialog to false, so the dialog is hidden before the
        // navigation callback runs.
        AddActivityDialog(stringResource(R.string.screen_add), {
            showAddDialog = false
            addPost()
        }, {
            showAddDialog = false

            importFile()
        }, {
            showAddDialog = false
            addManual()

        }, {
            showAddDialog = false
        })
    }
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        ScrollableTabRow(
            selectedTabIndex = state.intValue,
            containerColor = MaterialTheme.colorScheme.secondaryContainer,
        ) {
            tabs.forEachIndexed { i, item ->
                Tab(
                    selected = state.intValue == i,
                    onClick = {
                        state.intValue = i
                    },
                    text = {Text(item) },
                    selectedContentColor = avaMain,
                    unselectedContentColor = MaterialTheme.colorScheme.onSecondaryContainer
                )
            }
        }
        // An index outside 0..2, for example tab = 5, matches no branch, so only the tab row is
        // drawn.
        when (state.intValue) {
            0 -> {
                Challenges({
                    showChallenge(it)
                }, onClick = {})
            }

            1 -> {
                Dash({
                    showActivity(it)
                }, {
                    // Dash hands over a nullable athlete id; null is ignored instead of
                    // navigating.
                    it?.let(showAthlete)
                }, onClick = {})
            }

            2 -> {
                Athletes({
                    showAthlete(it)
                }, showBar = false, onClick = {})
            }

        }


    }

    // The button is shown only while Dash is selected, in the bottom-end corner of a full-size box
    // with 20dp padding.
    if (state.intValue == 1) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(20.dp),
            contentAlignment = Alignment.BottomEnd
        ) {
            AddActivity({
                showAddDialog = true
            }, null, null)
        }
    }
}
