package com.gardavan.avajp

import com.gardavan.avajp.data.ChallengeData

/**
 * State of one challenge; error holds a string resource id to show, 0 after a good load.
 */
data class GetChallengeState(
    val isLoading: Boolean = false,
    val data: ChallengeData = ChallengeData(),
    val error: Int? = null,
    val endReached: Boolean = false,
)
