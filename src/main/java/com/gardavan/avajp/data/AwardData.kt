/*
 * Describes one award by challenge id, name, year, month and sport; each field defaults to zero or
 * empty.
 */
package com.gardavan.avajp.data

data class AwardData(
    val challenge_id: Int = 0,
    val name: String = "",
    val year: Int = 0,
    val month: Int = 0,
    val sport: Int = 0
)
