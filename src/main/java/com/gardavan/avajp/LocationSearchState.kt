package com.gardavan.avajp

import com.gardavan.avajp.data.LocationData

/**
 * State of the location search.
 */
data class LocationSearchState(
    var isLoading: Boolean = false,
    var locations: List<LocationData> = listOf(),
    var error: Int? = null,
    val endReached: Boolean = false,
)
