/*
 * Holds one serializable track point: latitude, longitude, elevation and integer time.
 */
package com.gardavan.avajp.data

import java.io.Serializable

data class TrackPointData(
    val lat: Double = 0.0,
    val lon: Double = 0.0,
    val ele: Double = 0.0,
    val time: Int = 0
) : Serializable
