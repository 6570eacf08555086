package com.gardavan.avajp.data

/**
 * Pairs a numeric error code with the list of returned photo records.
 */
data class PhotoListAnswer(
    val error: Int,
    val photos: List<PhotoData>
)
