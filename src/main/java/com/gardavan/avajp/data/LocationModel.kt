/*
 * Bundles movement figures and a list of track points into one immutable value that Java
 * serialization can write.
 */
package com.gardavan.avajp.data

import java.io.Serializable
import java.util.ArrayList

/**
 * Every field has a default; bearing alone defaults to 361 rather than zero.
 */
data class LocationModel(val speed: Float=0f,
                         val distance: Float=0f,
                         val geoPoint: ArrayList<TrackPointData> = arrayListOf(),
                         val moveTime: Int=0,
                         val climb: Float=0f,
                         val decline: Float=0f,
                         val maxSpeed: Float=0f,
                         val accuracy: Float=0f,
                         val bearing: Float=361f): Serializable
