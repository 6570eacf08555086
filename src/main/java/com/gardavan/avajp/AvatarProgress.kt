package com.gardavan.avajp

/**
 * Upload progress for the avatar; version is the avatar version the server returned.
 */
data class AvatarProgress(
    val isLoading: Boolean = false,
    var error: Int? = null,
    val endReached: Boolean = false,
    val version: Int = 0,
)
