/*
 * Draws one follower row for a lazy list: a clickable avatar-and-name area that opens the athlete,
 * and action buttons on the right. Each row keeps its own progress flags, which disable a button
 * while they are set. The confirm and kick actions also receive the shared settings and the
 * mutable followers list that feeds the rows.
 */
package com.gardavan.avajp.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.gardavan.avajp.data.FollowersData
import com.gardavan.avajp.data.SettingsData
import com.gardavan.avajp.repository.RetrofitHelper

// Item content for LazyListScope.items: one follower row
internal class FollowerItemContent(
    private val items: List<FollowersData>,
    private val showAthlete: (Int) -> Unit,
    private val settings: State<SettingsData>,
    private val followers: MutableState<List<FollowersData>>
) {
    @Composable operator fun invoke(scope: LazyItemScope, index: Int) {
        // The item comes from the list captured when this object was built, so the index must fall
        // within that list.
        val item = items[index]
        // remember keeps these flags across recompositions of this row; both start false the first
        // time the row is composed.
        val unsubscribeProgress = remember { mutableStateOf(false) }
        val refreshProgress = remember { mutableStateOf(false) }
        Row(
            modifier = Modifier.fillMaxWidth().padding(8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Row(
                modifier = Modifier.clickable(onClick = ShowAthleteAction(showAthlete, item)),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The avatar URL combines the base URL, the athlete id and the item version, so a
                // new version yields a different URL for the same athlete.
                AsyncImage(
                    model = "${RetrofitHelper.BASE_URL}img/userpic/${item.athlete_id}/64.webp?v=${item.version}",
                    contentDescription = item.firstname,
                    modifier = Modifier.size(32.dp).clip(CircleShape),
                    contentScale = ContentScale.Crop
                )
                Text(text = "${item.firstname} ${item.lastname}", modifier = Modifier.padding(start = 8.dp))
            }
            // Only role 0 items get the confirm button, while every row gets the kick button.
            if (item.role == 0) {
                // Disabled while refreshProgress is true, so another tap cannot start a second
                // confirm until the flag is cleared.
                IconButton(onClick = ConfirmFollowerAction(refreshProgress, item, settings, followers), enabled = !refreshProgress.value) {
                    ConfirmProgressIcon(refreshProgress)
                }
            }
            IconButton(onClick = KickFollowerAction(unsubscribeProgress, item, settings, followers), enabled = !unsubscribeProgress.value) {
                // The constructor only builds the object; the trailing () invokes it here, inside
                // this composable scope, to draw the icon.
                KickFollowersIconContent(unsubscribeProgress)()
            }
        }
    }
}
