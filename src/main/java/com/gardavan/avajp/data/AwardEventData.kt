/*
 * Names an event award by name, event id and date string.
 */
package com.gardavan.avajp.data

/**
 * Unlike the other string fields here, date defaults to a fixed non-empty timestamp rather than an
 * empty string.
 */
data class AwardEventData(
    val name: String = "",
    val date: String = "2022-07-17 09:00:00",
    val event_id: Int = 0,
    )
