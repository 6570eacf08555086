/*
 * Describes one piece of equipment by id, name, description, sport and weight; every field has a
 * default.
 */
package com.gardavan.avajp.data

data class EquipmentData(
    val equipment_id: Int = 0,
    val name: String = "",
    val description: String = "",
    val sport: Int = 0,
    val weight: Int = 0
)
