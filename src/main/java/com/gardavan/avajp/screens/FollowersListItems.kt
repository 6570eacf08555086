/*
 * Supplies the rows of a LazyColumn from the current followers list. The class itself is the
 * LazyListScope content lambda. Each time it is invoked, it takes a snapshot of followers.value
 * and builds one FollowerItemContent over that snapshot. It then registers one row per entry, and
 * each row calls that content with its index. The same followers holder, showAthlete and settings
 * are passed on to every row.
 */
package com.gardavan.avajp.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.gardavan.avajp.data.FollowersData
import com.gardavan.avajp.data.SettingsData

// LazyColumn content lambda — LazyListScope.() -> Unit
internal class FollowersListItems(
    private val followers: MutableState<List<FollowersData>>,
    private val showAthlete: (Int) -> Unit,
    private val settings: State<SettingsData>
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        // Reading followers.value here rebuilds the list whenever followers changes; every row
        // indexes into this one snapshot.
        val items = followers.value
        val itemContent = FollowerItemContent(items, showAthlete, settings, followers)
        // With key = null rows are keyed by position, so remembered row state follows the index.
        scope.items(
            count = items.size,
            key = null,
            contentType = ContentTypeFunction(NullContentType, items),
            itemContent = { index -> itemContent(this, index) }
        )
    }
}
