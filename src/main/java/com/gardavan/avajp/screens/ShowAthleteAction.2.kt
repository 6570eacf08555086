package com.gardavan.avajp.screens

import com.gardavan.avajp.data.FollowersData

/**
 * A no-argument callback that passes this item's athlete_id to showAthlete.
 */
class ShowAthleteAction(
    private val showAthlete: (Int) -> Unit,
    private val item: FollowersData,
) : () -> Unit {
    override fun invoke() {
        showAthlete(item.athlete_id)
    }
}
