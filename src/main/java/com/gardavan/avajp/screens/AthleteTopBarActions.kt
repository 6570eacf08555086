/*
 * Composable top-bar actions for an athlete screen, driven by the shared athlete state and the
 * settings state. When the settings' athleteId equals the shown athlete_id, an edit button that
 * wraps editAthlete in AthleteEditClick comes first. A profile button always follows and opens the
 * athlete's account page through the UriHandler. For example, with settings athleteId 5, athlete 5
 * gets both buttons, while athlete 7 gets only the profile button.
 */
package com.gardavan.avajp.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.gardavan.avajp.R
import com.gardavan.avajp.data.AthleteData
import com.gardavan.avajp.data.SettingsData

internal class AthleteTopBarActions(
    private val athlete: MutableState<AthleteData>,
    private val editAthlete: () -> Unit,
    private val settings: State<SettingsData>,
    private val localUriHandler: UriHandler
) : @Composable (RowScope) -> Unit {
    @Composable
    override operator fun invoke(topAppBar: RowScope) {
        // Editing is offered only for the athlete stored in the settings
        if (settings.value.athleteId == athlete.value.athlete_id) {
            // The click wrapper is remembered with editAthlete as its key, so it is reused until
            // the callback changes.
            IconButton(onClick = remember(editAthlete) { AthleteEditClick(editAthlete) }) {
                Icon(Icons.Filled.Edit, contentDescription = "Редактировать")
            }
        }
        // The profile button appears for every athlete; its URL is built from athlete_id when
        // tapped, not when composed.
        IconButton(onClick = {
            localUriHandler.openUri("https://athletes.example/account/${athlete.value.athlete_id}")
        }, modifier = Modifier.padding(horizontal = 6.dp)) {
            Icon(painter = painterResource(R.drawable.svastar), contentDescription = "Профиль")
        }
    }
}
