package com.gardavan.avajp

import com.gardavan.avajp.data.ChallengesData

/**
 * State of the challenges list.
 */
data class GetChallengesState(
    var isLoading: Boolean = false,
    var data: ChallengesData = ChallengesData(),
    var error: Int? = null,
    val endReached: Boolean = false,
)
