package com.gardavan.avajp

/**
 * State of setting equipment.
 *
 * @property reasons optional list of reasons, null when not set.
 */
data class SetEquipmentState(
    var isLoading: Boolean = false,
    val endReached: Boolean = false,
    var error: Int? = null,
    val reasons: List<Int>? = null,
)
