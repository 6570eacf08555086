/*
 * Turns a row click into a call to showAthlete with that follower's athlete id.
 */
package com.gardavan.avajp.screens

import com.gardavan.avajp.data.FollowersData

internal class ShowAthleteAction(
	private val showAthlete: (Int) -> Unit,
	private val item: FollowersData
) : () -> Unit {
	override fun invoke() {
		showAthlete(item.athlete_id)
	}

}
