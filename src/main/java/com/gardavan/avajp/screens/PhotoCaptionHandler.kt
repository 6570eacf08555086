/*
 * Saves a caption for the photo the pager currently shows. It logs the caption with that photo's
 * photo_id, asks the view model to store it, then writes it onto the in-memory PhotoData.
 */
package com.gardavan.avajp.screens

import android.util.Log
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState
import com.gardavan.avajp.MainViewModel
import com.gardavan.avajp.data.PhotoData
import kotlin.jvm.internal.Lambda

internal class PhotoCaptionHandler(
    photos: MutableState<List<PhotoData>>,
    pagerState: PagerState,
    viewModel: MainViewModel
) : Lambda<Unit>(1), (String) -> Unit {
    private val photos: MutableState<List<PhotoData>>
    private val pagerState: PagerState
    private val viewModel: MainViewModel

    init {
        this.photos = photos
        this.pagerState = pagerState
        this.viewModel = viewModel
    }

    /**
     * Requires pagerState.currentPage to be a valid index into photos.value; on an empty list the
     * lookup throws IndexOutOfBoundsException.
     */
    override fun invoke(caption: String) {
        Log.d("my", "Caption: $caption, photoId: ${photos.value[pagerState.currentPage].photo_id}")
        viewModel.setCaption(photos.value[pagerState.currentPage].photo_id, caption)
        photos.value[pagerState.currentPage].caption = caption
    }
}
