package com.gardavan.avajp

import com.gardavan.avajp.data.AchievementData

/**
 * State of the achievements list.
 */
data class AchievementsState(
    var isLoading: Boolean = false,
    var data: List<AchievementData> = listOf(),
    var error: Int? = null,
    val endReached: Boolean = false,
)
