/*
 * Error and role default to zero; the nullable id has no default.
 */
package com.gardavan.avajp.data

data class SubscribeData(
    val error: Int = 0,
    val id: Int?,
    val role: Int = 0,
)
