/*
 * Mutable holder for a GPX parse: an error code, 0 by default, and track segments, empty by
 * default.
 */
package com.gardavan.avajp.screens

import io.ticofab.androidgpxparser.parser.domain.TrackSegment

data class GpxParseResult(
    var error: Int = 0,
    var tracks: List<TrackSegment> = listOf(),
)
