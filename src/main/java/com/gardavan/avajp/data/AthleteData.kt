/*
 * Holds one athlete's profile fields as a data class, giving value equality and copy().
 */
package com.gardavan.avajp.data

/**
 * Every property has a default, so no-argument construction works; only lastname and subscribed
 * can be reassigned after creation.
 */
data class AthleteData(
    // Спортсмен
    val error: Int = 0,
    val athlete_id: Int = 0,
    val firstname: String = "",
    var lastname: String = "",
    val telephone: String = "",
    val region: String = "",
    val location: String = "",
    val location_id: Int = 0,
    val gender: Int = 1,
    val email: String = "",
    val date_modify: Int = 0,
    val birthday: String = "",
    val lat: Double = 0.0,
    val lon: Double = 0.0,
    val hide_lat: Double = 0.0,
    val hide_lon: Double = 0.0,
    val hide_radius: Int = 0,
    val hide_map: Boolean = false,

    val allow_subscribe: Boolean = false,
    var subscribed: Int = 0,
    val newsletter: Boolean = false,
    val about: String = ""
)
