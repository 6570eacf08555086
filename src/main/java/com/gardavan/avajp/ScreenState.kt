package com.gardavan.avajp

import com.gardavan.avajp.data.ActivityData

/**
 * Paged state of an activity list.
 *
 * @property isLoading true while a page request is in flight.
 * @property items the activities loaded so far.
 * @property error error text, or null.
 * @property endReached true once there are no more pages.
 * @property page page number, starts at 1.
 */
data class ScreenState(
    val isLoading: Boolean = false,
    val items: List<ActivityData> = emptyList(),
    var error: String? = null,
    val endReached: Boolean = false,
    val page: Int = 1,
)
