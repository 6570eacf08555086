/*
 * Immutable error code and total count, both defaulting to zero.
 */
package com.gardavan.avajp.data

data class TotalNotificationsData(
    val error: Int = 0,
    val total: Int = 0
)
