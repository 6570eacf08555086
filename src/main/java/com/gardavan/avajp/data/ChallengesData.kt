/*
 * Holds an error code and a list of ChallengeData; both fields have defaults, so a no-argument
 * instance is empty.
 */
package com.gardavan.avajp.data

data class ChallengesData (
    val error: Int = 0,
    val challenges: List<ChallengeData> = emptyList()
)
