/*
 * Counters default to zero; last_activity and this_week have no defaults, so callers must supply
 * both.
 */
package com.gardavan.avajp.data

data class StatisticsData(
    val error: Int = 0,
    val followers: Int = 0,
    val follows: Int = 0,
    val activities: Int = 0,
    val last_activity: LastActivityData,
    val this_week: ThisWeek,
)
