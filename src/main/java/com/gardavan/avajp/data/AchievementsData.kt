/*
 * Pairs an error code with a list of achievements, defaulting to zero and an empty list.
 */
package com.gardavan.avajp.data

data class AchievementsData (
    val error: Int = 0,
    val achievements: List<AchievementData> = listOf(),
)
