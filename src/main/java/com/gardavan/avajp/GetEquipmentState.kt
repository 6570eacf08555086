package com.gardavan.avajp

import com.gardavan.avajp.data.EquipmentData

/**
 * State of the equipment list.
 */
data class GetEquipmentState(
    var isLoading: Boolean = false,
    var data: List<EquipmentData> = listOf(),
    var error: Int? = null,
    val endReached: Boolean = false,
)
