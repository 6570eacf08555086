/*
 * Describes one activity to import; every field has a default, so an empty constructor call works,
 * and id stays null unless given.
 */
package com.gardavan.avajp.data

data class ImportActivityData (
    val id: Int? = null,
    val title: String = "Imported",
    val description: String="",
    val sport: Int = 1,
    val equipmentId: Int = 0,
    val visible: Int = 2,
    val startDate: String = "2024-12-01 12:00:00",
    val distance: Float = 0.1f,
    val climb: Int = 0,
    val time: Int = 0,
    val type: Int = 0
)
