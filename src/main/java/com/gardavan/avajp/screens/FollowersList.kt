/*
 * Renders the followers list as lazy-list items, each with a round avatar, the full name, a red
 * warning icon for role 0 and an unsubscribe button at the row's end. The class is itself a
 * function of LazyListScope, so invoking it with a scope adds one item per entry of the followers
 * state. Tapping the left part of a row passes the follower's athlete_id to showAthlete. The
 * button hands the row's disable flag, the follower, the settings and the shared followers state
 * to UnsubscribeAction.
 */
package com.gardavan.avajp.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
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
 * follows is both read here and passed to UnsubscribeAction for every row, so each row's action
 * works on the same state that drives this list.
 */
internal class FollowersList(private val follows: MutableState<List<FollowersData>>,
                    private val showAthlete: (Int) -> Unit,
                    private val settings : State<SettingsData>
): Function1<LazyListScope, Unit> {

    override fun invoke(lazyListScope: LazyListScope) {
        // Reading the state inside invoke ties the item set to it, and each row indexes into this
        // one snapshot, so list[index] stays within list.size.
        val list: List<FollowersData> = follows.value
        lazyListScope.items(list.size) {  index ->
            val item: FollowersData = list[index]
            // Per-row flag that survives recomposition; it is handed to UnsubscribeAction and UnsubscribeIcon
            // and disables the button while true.
            val isDisable = remember {
                mutableStateOf(false)
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top)
            {
                // Only this inner row is clickable, so taps on the unsubscribe button never open
                // the athlete.
                Row(
                    modifier = Modifier
                        .clickable {
                            showAthlete(item.athlete_id)
                        },
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The URL joins the base URL, athlete_id and version; for example, athlete 17
                    // with version 3 gives img/userpic/17/64.webp?v=3 after the base URL, so a new
                    // version yields a new URL.
                    AsyncImage(
                        model = "${RetrofitHelper.BASE_URL}img/userpic/${item.athlete_id}/64.webp?v=${item.version}",
                        contentDescription = item.firstname,
                        modifier = Modifier
                            .size(32.dp)
                            .clip(CircleShape),
                        contentScale = ContentScale.Crop
                    )
                    Text(
                        text = "${item.firstname} ${item.lastname}",
                        modifier = Modifier.padding(start = 8.dp)
                    )
                    if (item.role == 0) {
                        Icon(
                            imageVector = Icons.Default.Warning,
                            contentDescription = stringResource(R.string.plus_followers),
                            tint = avaRed
                        )
                    }
                }
                IconButton(
                    onClick = UnsubscribeAction(isDisable, item, settings, follows),
                    enabled = !isDisable.value
                ) {
                    UnsubscribeIcon(isDisable)
                }
            }
        }

    }

}
