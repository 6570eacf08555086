/*
 * Achievement record where every field has a default, so it can be built with no arguments; date
 * defaults to a fixed timestamp string.
 */
package com.gardavan.avajp.data

data class AchievementData (
    val segment_id: Int = 0,
    val segment_name: String = "",
    val title: String = "",
    val date: String = "2022-09-24 07:55:14",
    val distance: Float = 0f,
    val times: Int = 0,
    val sport: Int = 0
)
