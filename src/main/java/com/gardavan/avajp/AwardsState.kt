package com.gardavan.avajp

import com.gardavan.avajp.data.AwardsData

/**
 * State of the awards screen.
 */
data class AwardsState(
    var isLoading: Boolean = false,
    var data: AwardsData = AwardsData(),
    var error: Int? = null,
    val endReached: Boolean = false,
)
