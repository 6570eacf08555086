/*
 * Holds privacy settings with defaults for every field; the error field defaults to null when
 * absent.
 */
package com.gardavan.avajp.data

data class PrivacyData(
    val error: Int? = null,
    val hide_radius: Int = 0,
    val hide_lat: Double = 0.0,
    val hide_lon: Double = 0.0,
    val hide_map: Boolean = true,
    val hide_start: Int = 0,
    val allow_subscribe: Boolean = true
)
