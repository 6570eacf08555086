/*
 * Click callback that passes the stored item's athlete_id to showAthlete when invoked.
 */
package com.gardavan.avajp.screens

import com.gardavan.avajp.data.FollowersData

private class ShowAthleteClick(
    private val showAthlete: (Int) -> Unit,
    private val item: FollowersData
) : () -> Unit {
    override fun invoke() {
        showAthlete(item.athlete_id)
    }
}
