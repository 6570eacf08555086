/*
 * Holds a registration result: the error code always, and the key, athlete id and reasons only
 * when present.
 */
package com.gardavan.avajp.data

data class RegistrationData(
    val error: Int,
    val api_key: String?,
    val athlete_id: Int?,
    val reasons: List<Int>?
)
