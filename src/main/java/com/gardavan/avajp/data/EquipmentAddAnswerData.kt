/*
 * Holds an error code with an equipment id and a reason list; both are nullable types, so readers
 * must handle null despite the defaults.
 */
package com.gardavan.avajp.data

data class EquipmentAddAnswerData (
    val error: Int = 0,
    val equipment_id: Int? = 0,
    val reasons: List<Int>? = emptyList()
)
