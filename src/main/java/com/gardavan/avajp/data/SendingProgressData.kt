/*
 * Holds a nullable error plus process and return_id values, both defaulting to zero.
 */
package com.gardavan.avajp.data

data class SendingProgressData(
    val error: Int? = null,
    val process: Int = 0,
    val return_id: Int = 0
)
