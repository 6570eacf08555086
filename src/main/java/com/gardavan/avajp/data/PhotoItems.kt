package com.gardavan.avajp.data

/**
 * id is nullable, while file and trackId must always be supplied.
 */
data class PhotoItems(
    val id: Int?,
    val file: String,
    val trackId: Int
)
