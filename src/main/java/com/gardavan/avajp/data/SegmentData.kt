/*
 * Describes one segment: distance, sport, elevation, descent and attempts, with defaults for each
 * field.
 */
package com.gardavan.avajp.data

/**
 * By default, attempts holds one default AttemptData rather than an empty list.
 */
data class SegmentData(
    val error: Int = 0,
    val segment_id: Int = 0,
    val name: String = "",
    val distance: Float = 0.0f,
    val sport: Int = 0,
    val date_added: String = "2022-09-24 07:55:14",
    val elevation: Int = 0,
    val descent: Int = 0,
    val attempts: List<AttemptData> = listOf(AttemptData())
)
