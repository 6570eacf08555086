/*
 * Holds an error code with a mutable ArrayList of EquipmentData, empty by default.
 */
package com.gardavan.avajp.data

data class EquipmentAnswerData (
    val error: Int = 0,
    val equipments: ArrayList<EquipmentData> = ArrayList()
)
