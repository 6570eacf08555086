/*
 * Carries an error code and a total count, both defaulting to 0.
 */
package com.gardavan.avajp.data

data class LikeData (
    val error: Int = 0,
    val total: Int = 0
)
