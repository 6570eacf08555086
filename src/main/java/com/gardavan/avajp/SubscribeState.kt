/*
 * Bundles a loading flag, nullable role and error numbers, and an end-reached flag.
 */
package com.gardavan.avajp

data class SubscribeState(
    var isLoading : Boolean = false,
    var role: Int? = null,
    val endReached : Boolean = false,
    var error: Int? = null
)
