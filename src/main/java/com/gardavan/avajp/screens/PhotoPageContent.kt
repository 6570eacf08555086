/*
 * Draws one full-size pager page, showing a spinner while its image loads and then the photo at
 * its full name under the athlete and activity path. All state comes from the caller. The shown
 * page writes currentPhoto, a tap passes showBars to PhotosToggleBars, a double tap passes
 * zoomState to PhotosToggleScale, and the Coil load callbacks receive this page's imageLoading.
 */
package com.gardavan.avajp.screens

import android.content.res.Configuration

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage

import com.gardavan.avajp.data.PhotoData
import com.gardavan.avajp.repository.RetrofitHelper

import net.engawapg.lib.zoomable.ZoomState
import net.engawapg.lib.zoomable.zoomable

class PhotoPageContent(
    private val currentPhoto: MutableState<PhotoData>,
    private val photos: MutableState<List<PhotoData>>,
    private val athleteId: Int?,
    private val activityId: Int?,
    private val configuration: Configuration,
    private val showBars: MutableState<Boolean>,
    private val zoomState: ZoomState,
    private val pagerState: PagerState
) {
    @Composable
    operator fun PagerScope.invoke(page: Int) {
        // Each page has its own flag, kept across recompositions. It starts false, so no spinner
        // shows until a load callback changes it.
        val imageLoading = remember { mutableStateOf(false) }
        // Set only by the page the pager shows, not by the neighbours it composes. Page must be a
        // valid index into photos, so the pager's page count has to track photos.value.size.
        if (page == pagerState.currentPage) LaunchedEffect(photos.value[page]) { currentPhoto.value = photos.value[page] }

        if (imageLoading.value) {
            Box(
                modifier = Modifier.fillMaxWidth(),
                contentAlignment = Alignment.Center,
            ) { CircularProgressIndicator() }
        }
        AsyncImage(
            model = "${RetrofitHelper.BASE_URL}img/photos/$athleteId/$activityId/${photos.value[page].name}",
            contentDescription = "photo_${photos.value[page].name}",
            contentScale = if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                ContentScale.FillHeight
            } else {
                ContentScale.FillWidth
            },
            modifier = Modifier
                .padding(6.dp)
                .fillMaxSize()
                .clickable(onClick = remember(showBars) { PhotosToggleBars(showBars) })
                .zoomable(zoomState = zoomState, onDoubleTap = { PhotosToggleScale(zoomState, 5f, it) }),
            onLoading = remember(imageLoading) { PhotosLoadingStarted(imageLoading) },
            onSuccess = remember(imageLoading) { PhotosLoadingFinished(imageLoading) },
            onError = remember(imageLoading) { PhotosLoadingFailed(imageLoading) }
        )
    }
}
