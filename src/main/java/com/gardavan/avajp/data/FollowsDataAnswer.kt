/*
 * Pairs a required follows list, which has no default, with an error code defaulting to 0.
 */
package com.gardavan.avajp.data

data class FollowsDataAnswer (
	val error: Int = 0,

    val follows: List<FollowersData>
)
