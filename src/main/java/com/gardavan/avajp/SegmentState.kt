package com.gardavan.avajp

import com.gardavan.avajp.data.SegmentData

/**
 * State of a segment screen.
 *
 * @property isLoading true while the segment is loading.
 * @property data the loaded segment; an empty [SegmentData] until loaded.
 * @property error error to show, or null.
 */
data class SegmentState(
    var isLoading: Boolean = false,
    var data: SegmentData = SegmentData(),
    var error: Int? = null,
)
