/*
 * Opens the caption dialog for the page the pager shows, setting the flag and then copying that
 * photo's caption into captionText. It throws if currentPage is not an index of photos.
 */
package com.gardavan.avajp.screens

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState

import com.gardavan.avajp.data.PhotoData

class ShowCaptionAction(private val showCaptionDialog: MutableState<Boolean>, private val captionText: MutableState<String>, private val photos: MutableState<List<PhotoData>>, private val pagerState: PagerState) :
    () -> Unit {
    override fun invoke() {
        showCaptionDialog.value = true
        captionText.value = photos.value[pagerState.currentPage].caption
    }
}
