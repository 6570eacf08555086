/*
 * Describes one follower by id and name; role is the only var field, so it can change after
 * construction.
 */
package com.gardavan.avajp.data

data class FollowersData (
    val athlete_id: Int = 0,
    val firstname: String = "",
    val lastname: String = "",
    val version: Int = 0,
    var role: Int = 0
)
