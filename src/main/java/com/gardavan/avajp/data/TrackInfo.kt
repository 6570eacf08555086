/*
 * Mutable track state; only maxSpeed and startTime are fixed once constructed.
 */
package com.gardavan.avajp.data

import java.util.ArrayList

/**
 * Numeric fields default to zero except bearing; geoPoints defaults to null, so readers must
 * null-check it.
 */
data class TrackInfo(
    var speed: Float = 0f,
    var distance: Float = 0f,
    var moveTime: Int = 0,
    var climb: Float = 0f,
    var decline: Float = 0f,
    val maxSpeed: Float = 0f,
    val startTime: Long = 0L,
    var avgSpeed: Float = 0f,
    var accuracy: Float = 0f,
    var updated: Long = 0L,
    var status: Boolean = false,
    var geoPoints: ArrayList<TrackPointData>? = null,
    var bearing: Float = 361f,
)
