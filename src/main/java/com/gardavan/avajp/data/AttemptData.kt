/*
 * Holds one attempt's speed, time, athlete and activity ids and names, and date; every field has a
 * default.
 */
package com.gardavan.avajp.data

data class AttemptData(
    val speed: Float = 0F,
    val time: Int = 0,
    val athlete_id: Int = 0,
    val athlete_name: String = "",
    val activity_id: Int = 0,
    val activity_name: String = "",
    val date: String = "",
)
