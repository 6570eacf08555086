/*
 * Holds one photo's id, name, editable caption and coordinates, with every field defaulted.
 */
package com.gardavan.avajp.data

data class PhotoData(
    val photo_id: Int = 0,
    val name: String = "",
    var caption: String = "",
    val lat: Double = 0.0,
    val lon: Double = 0.0
)
