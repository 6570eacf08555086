/*
 * Immutable distance, climb and time; distance is Double, unlike StatPeriodData's Float.
 */
package com.gardavan.avajp.data

data class ThisWeek(
    val distance: Double = 0.0,
    val climb: Int = 0,
    val time: Int = 0,
)
