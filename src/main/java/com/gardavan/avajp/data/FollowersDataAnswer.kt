/*
 * Holds an error code with a list of FollowersData; followers has no default, so callers must
 * always supply it.
 */
package com.gardavan.avajp.data

data class FollowersDataAnswer (
    val error: Int = 0,
    val followers: List<FollowersData>
)
