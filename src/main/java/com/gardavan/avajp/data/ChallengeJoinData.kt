/*
 * Holds an error code and a Boolean status for joining a challenge.
 */
package com.gardavan.avajp.data

/**
 * status stays false unless a value is passed in.
 */
data class ChallengeJoinData(
    val error: Int = 0,
    val status: Boolean = false,
)
