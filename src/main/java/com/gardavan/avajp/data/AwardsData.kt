/*
 * Groups an error code with a list of awards and a list of event awards.
 */
package com.gardavan.avajp.data

/**
 * Both lists default to empty lists, not null, so callers can iterate them without a null check.
 */
data class AwardsData(
    val error: Int = 0,
    val awards: List<AwardData> = emptyList(),
    val awards_event: List<AwardEventData> = emptyList(),
)
