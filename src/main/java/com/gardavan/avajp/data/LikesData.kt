/*
 * Holds one like's like_id, athlete_id and athlete string, defaulting to 0 or empty.
 */
package com.gardavan.avajp.data

data class LikesData (
    val like_id: Int = 0,
    val athlete_id: Int = 0,
    val athlete: String = ""
)
