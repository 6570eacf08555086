/*
 * Pairs athlete profile values with password and avatarUri in one data class.
 */
package com.gardavan.avajp.data

/**
 * Every field has a default; only lastname is reassignable.
 */
data class AthleteRegistrationData(
    val firstname: String = "",
    var lastname: String = "",
    val location_id: Int = 0,
    val newsletter: Boolean = false,
    val email: String = "",
    val password: String = "",
    val birthday: String = "",
    val gender: Int = 1,
    val about: String = "",
    val telephone: String = "",
    val allow_subscribe: Boolean = false,
    val avatarUri: String = ""
)
