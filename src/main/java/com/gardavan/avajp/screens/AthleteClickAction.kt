/*
 * Ignores its Int argument and passes the liked entry's athlete_id to showAthlete.
 */
package com.gardavan.avajp.screens

import com.gardavan.avajp.data.LikesData

internal class AthleteClickAction(
    private val showAthlete: (Int) -> Unit,
    private val liked: LikesData,
) : (Int) -> Unit {
    override fun invoke(it: Int) {
        showAthlete(liked.athlete_id)
    }
}
