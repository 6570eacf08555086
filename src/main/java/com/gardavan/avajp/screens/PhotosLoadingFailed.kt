/*
 * On a failed image load, sets the shared loadingImage flag to false and ignores the error
 * details.
 */
package com.gardavan.avajp.screens

import androidx.compose.runtime.MutableState
import coil.compose.AsyncImagePainter

internal class PhotosLoadingFailed(private val loadingImage: MutableState<Boolean>) : Function1<AsyncImagePainter.State.Error, Unit> {
    override fun invoke(it: AsyncImagePainter.State.Error) {
        loadingImage.value = false
    }
}
