package com.gardavan.avajp.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.composableLambdaInstance
import com.gardavan.avajp.data.PhotoData
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.Lambda

/**
 * Builds the photo row: one item per photo in the list, each drawn by PhotosRowItem with the
 * shared ids, scope and pager state.
 */
internal class PhotoRowContent(
    photos: MutableState<List<PhotoData>>,
    athleteId: Int?,
    activityId: Int?,
    coroutineScope: CoroutineScope,
    pagerState: PagerState
) : Lambda<Unit>(1), (LazyListScope) -> Unit {
    private val photos: MutableState<List<PhotoData>>
    private val athleteId: Int?
    private val activityId: Int?
    private val coroutineScope: CoroutineScope
    private val pagerState: PagerState

    init {
        this.photos = photos
        this.athleteId = athleteId
        this.activityId = activityId
        this.coroutineScope = coroutineScope
        this.pagerState = pagerState
    }

    override fun invoke(photosRow: LazyListScope) {
        // The state is read once, so the count and every item come from the same list; a new list
        // applies only when this runs again.
        val photos = photos.value
        val athleteId = athleteId
        val activityId = activityId
        val coroutineScope = coroutineScope
        val pagerState = pagerState
        // No key function is passed, so items are identified by index; PhotosRowKeys fills the
        // content-type slot.
        photosRow.items(
            photos.size, 
            (null), 
            (PhotosRowKeys(photos)), 
            (composableLambdaInstance(-1091073711, true, PhotosRowItem(
                photos,
                athleteId,
                activityId,
                coroutineScope,
                pagerState
            )) as @Composable LazyItemScope.(Int) -> Unit))
    }
}
