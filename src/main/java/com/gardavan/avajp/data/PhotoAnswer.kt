/*
 * Pairs an error code with a photo list; both fields must be supplied.
 */
package com.gardavan.avajp.data

data class PhotoAnswer(val error: Int,
                       val photos: List<PhotoUploadData>)
