/*
 * Wraps an error code and segments, which default to one default SegmentData, not none.
 */
package com.gardavan.avajp.data

data class SegmentsData(
    val error: Int = 0,
    val segments: List<SegmentData> = listOf(SegmentData())
)
