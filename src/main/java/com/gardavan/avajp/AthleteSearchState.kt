package com.gardavan.avajp

import com.gardavan.avajp.data.AthleteData

/**
 * State of the athlete search.
 */
data class AthleteSearchState(
    var isLoading: Boolean = false,
    var data: List<AthleteData> = listOf(),
    var error: Int? = null,
    val endReached: Boolean = false,
)
