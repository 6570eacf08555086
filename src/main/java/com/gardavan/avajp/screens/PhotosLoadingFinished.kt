/*
 * On a successful image load, sets the shared loadingImage flag to false without reading the
 * state.
 */
package com.gardavan.avajp.screens

import androidx.compose.runtime.MutableState
import coil.compose.AsyncImagePainter

internal class PhotosLoadingFinished(private val loadingImage: MutableState<Boolean>) : Function1<AsyncImagePainter.State.Success, Unit> {
    override fun invoke(it: AsyncImagePainter.State.Success) {
        loadingImage.value = false
    }
}
