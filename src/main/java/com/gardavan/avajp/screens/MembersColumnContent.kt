/*
 * Fills a lazy column with one clickable avatar per member of the shared activity, each followed
 * by a 4 dp spacer. Clicking an avatar passes that member's athlete id to showAthlete.
 */
package com.gardavan.avajp.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.gardavan.avajp.data.ActivityData
import com.gardavan.avajp.utils.AthleteAvatar

internal class MembersColumnContent(
  private val activity: MutableState<ActivityData>,
  private val showAthlete: (Int) -> Unit,
  private val dirty: Int
) : (LazyListScope) -> Unit {
  override fun invoke(lazyColumn: LazyListScope) {
    val members = activity.value.members
    // Each click lambda is remembered per showAthlete and member, so it is rebuilt only when
    // either changes; the Int it receives is ignored in favour of member.athlete_id.
    lazyColumn.items(members) { member ->
      AthleteAvatar(
        member.athlete_id,
        member.name,
        onClick = remember(showAthlete, member) { { _: Int -> showAthlete(member.athlete_id) } })
      Spacer(modifier = Modifier.height(4.dp))
    }
  }
}
