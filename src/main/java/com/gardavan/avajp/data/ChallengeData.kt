/*
 * Holds one challenge's error code, name, description, start and end strings, and integer sport,
 * parameter, value, type and ready codes.
 */
package com.gardavan.avajp.data

/**
 * member is a Boolean flag while members is an Int count, so the two are easy to confuse.
 */
data class ChallengeData(
    val error: Int = 0,
    val challenge_id: Int = 0,
    val name: String = "",
    val description: String = "",
    val start: String = "",
    val end: String = "",
    val sport: Int = 0,
    val parameter: Int = 0,
    val value: Int = 0,
    val type: Int = 0,
    val member: Boolean = false,
    val members: Int = 0,
    val ready: Int = 0,
)
