/*
 * Keeps the user's settings: token, athlete identity, default access and sport, display flags and
 * send or delete flags.
 */
package com.gardavan.avajp.data

/**
 * showSpeed, autoSend and autoDelete default true, while showMoveTime defaults false.
 */
data class SettingsData(
    val token: String = "",
    val athleteId: Int = 0,
    val athleteName: String = "",
    val defaultAccess: Int = 0,
    val defaultSport: Int = 0,
    val showSpeed: Boolean = true,
    val autoSend: Boolean = true,
    val autoDelete: Boolean = true,
    val showMoveTime: Boolean = false,
    val avatarVersion: Int = 0
)
