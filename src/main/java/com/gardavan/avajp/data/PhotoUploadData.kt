/*
 * Holds an error code plus the id, href and name of an uploaded photo.
 */
package com.gardavan.avajp.data

data class PhotoUploadData(
    val error: Int,
    val id: Int,
    val href: String,
    val name: String
)
