package com.gardavan.avajp

/**
 * Load progress for photos.
 */
data class PhotoProgress(
    val isLoading: Boolean = false,
    var error: Int = 0,
    val endReached: Boolean = false,
)
