package com.gardavan.avajp

/**
 * Progress of a like; errorMessageResId is 0 when there is no error.
 */
data class LikeProgress(
    val isLoading: Boolean = false,
    val errorMessageResId: Int = 0,
    val liked: Boolean = false,
    val totalLikes: Int = 0,
)
