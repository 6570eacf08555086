/*
 * Returns the current size of the shared photo list, read afresh on each call so that later list
 * changes show up.
 */
package com.gardavan.avajp.screens

import androidx.compose.runtime.MutableState
import com.gardavan.avajp.data.PhotoData
import kotlin.jvm.internal.Lambda

internal class PhotoCountProvider(photos: MutableState<List<PhotoData>>) : Lambda<Int>(0), () -> Int {
    private val photos: MutableState<List<PhotoData>>

    init {
        this.photos = photos
    }

    override fun invoke(): Int {
        return photos.value.size
    }
}
