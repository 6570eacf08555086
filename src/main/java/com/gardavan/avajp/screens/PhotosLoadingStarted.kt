/*
 * When an image starts loading, sets the shared loadingImage flag to true; the finished and failed
 * handlers set it false.
 */
package com.gardavan.avajp.screens

import androidx.compose.runtime.MutableState
import coil.compose.AsyncImagePainter

internal class PhotosLoadingStarted(private val loadingImage: MutableState<Boolean>) : Function1<AsyncImagePainter.State.Loading, Unit> {
    override fun invoke(it: AsyncImagePainter.State.Loading) {
        loadingImage.value = true
    }
}
