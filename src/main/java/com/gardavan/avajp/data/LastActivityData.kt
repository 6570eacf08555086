/*
 * Holds a title, an activity_id and a date string, defaulting to empty strings and 0.
 */
package com.gardavan.avajp.data

data class LastActivityData (
    val title: String = "",
    val activity_id: Int = 0,
    val date: String = "",
)
