/*
 * Immutable count, distance, climb and time values, each defaulting to zero.
 */
package com.gardavan.avajp.data

data class StatPeriodData(
    val total: Int = 0,
    val distance: Float = 0f,
    val climb: Int = 0,
    val time: Int = 0,
)
