/*
 * Renders a follower list into a lazy list, one row per entry in the shared follows state. Each
 * row shows an avatar, full name and, for role 0, a red warning icon; tapping that part hands the
 * follower to showAthlete through ShowAthleteAction. An unsubscribe button is added only when the
 * listed athleteId matches the owner's id from settings. The button's per-row enabled flag, the
 * follows state and settings are all passed to UnsubscribeAction, and the same flag is passed to
 * UnsubscribeIcon.
 */
package com.gardavan.avajp.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.gardavan.avajp.R
import com.gardavan.avajp.data.FollowersData
import com.gardavan.avajp.data.SettingsData
import com.gardavan.avajp.repository.RetrofitHelper
import com.gardavan.avajp.ui.theme.avaRed

/**
 * Implements (LazyListScope) -> Unit, so an instance can be passed wherever lazy-list content is
 * expected.
 */
private class AthleteFollowersContent(
    private val follows: MutableState<List<FollowersData>>,
    private val athleteId: Int?,
    private val showAthlete: (Int) -> Unit,
    private val settings: State<SettingsData>
) : (LazyListScope) -> Unit {
    override fun invoke(data: LazyListScope) {
        with(data) {
            // Reading follows.value here means a new list value triggers recomposition and
            // rebuilds the rows; an empty list emits no rows. No key is given, so remembered state
            // follows item position.
            items(follows.value) { value ->
                val enabled = remember {
                    mutableStateOf(false)
                }
                Row(
                    modifier = Modifier.fillMaxWidth().padding(8.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    Row(
                        modifier = Modifier.clickable(onClick = ShowAthleteAction(showAthlete, value)),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        AsyncImage(
                            model = "${RetrofitHelper.BASE_URL}img/userpic/${value.athlete_id}/64.webp?v=${value.version}",
                            contentDescription = value.firstname,
                            modifier = Modifier.size(32.dp).clip(CircleShape),
                            contentScale = ContentScale.Crop
                        )
                        Text(
                            text = "${value.firstname} ${value.lastname}",
                            modifier = Modifier.padding(start = 8.dp)
                        )
                        if (value.role == 0) {
                            Icon(
                                imageVector = Icons.Filled.Warning,
                                contentDescription = stringResource(R.string.plus_followers),
                                tint = avaRed
                            )
                        }
                    }
                    val ownerId = settings.value.athleteId
                    // A null athleteId never shows the button. With owner 5, athleteId 5 shows it
                    // and athleteId 6 hides it.
                    if (athleteId != null && ownerId == athleteId) {
                        IconButton(
                            onClick = UnsubscribeAction(enabled, value, settings, follows),
                            enabled = !enabled.value,
                            content = { UnsubscribeIcon(enabled) }
                        )
                    }
                }
            }
        }
    }
}
