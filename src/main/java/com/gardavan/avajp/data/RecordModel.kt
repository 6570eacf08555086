/*
 * Holds totals and points for one recorded session, and is Serializable so the whole record can
 * travel as one object.
 */
package com.gardavan.avajp.data

import java.io.Serializable
import java.util.ArrayList

data class RecordModel(
    var distance: Float = 0f,
    var moveTime: Int = 0,
    var geoPoints: ArrayList<ArrayList<TrackPointData>>,
    var climb: Int = 0,
    var decline: Int = 0,
    var maxSpeed: Float = 0f,
    var startTime: Long = 0L,
    var sport: Int = 0,
    var saved: Long = 0L
): Serializable
