/*
 * Builds a click handler that passes the attempt's segment_id to showSegment, reading it at click
 * time.
 */
package com.gardavan.avajp.utils

import com.gardavan.avajp.data.ActivityAttemptData

@Suppress("FunctionName")
internal fun AttemptSegmentClick(showSegment: (Int) -> Unit, attempt: ActivityAttemptData ): () -> Unit {
    return { showSegment(attempt.segment_id) }
}
