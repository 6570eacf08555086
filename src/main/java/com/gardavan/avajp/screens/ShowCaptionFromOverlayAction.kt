/*
 * Raises showCaptionDialog and fills captionText from the photo at the pager's current page,
 * exactly as ShowCaptionAction does. The current page must be a valid index of photos.
 */
package com.gardavan.avajp.screens

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState

import com.gardavan.avajp.data.PhotoData

class ShowCaptionFromOverlayAction(private val showCaptionDialog: MutableState<Boolean>, private val captionText: MutableState<String>, private val photos: MutableState<List<PhotoData>>, private val pagerState: PagerState) :
    () -> Unit {
    override fun invoke() {
        showCaptionDialog.value = true
        captionText.value = photos.value[pagerState.currentPage].caption
    }
}
