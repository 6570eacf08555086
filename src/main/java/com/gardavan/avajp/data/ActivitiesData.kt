/*
 * One page of activities; the activities list has no default, so callers must always supply it.
 */
package com.gardavan.avajp.data

data class ActivitiesData (
    val error: Int = 0,
    val page: Int = 0,
    val next_page: Int = 0,
    val activities: ArrayList<ActivityData>,
)
