/*
 * One attempt's title, segment_id, time, place and distance, each defaulting to empty or zero.
 */
package com.gardavan.avajp.data

data class ActivityAttemptData (
    val title: String = "",
    val segment_id: Int = 0,
    val time: Int = 0,
    val place: Int = 0,
    val distance: Float = 0f
)
