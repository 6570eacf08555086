/*
 * Holds a location_id with location and region strings, defaulting to 0 and empty strings.
 */
package com.gardavan.avajp.data

data class LocationData (
    val location_id: Int = 0,
    val location: String = "",
    val region: String = ""
)
