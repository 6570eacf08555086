/*
 * Fills a lazy list with one thumbnail per photo. PhotoRowContent is invoked with the list scope,
 * takes a snapshot of the photo list and its other captured values, and registers one item per
 * index. PhotosRowItem loads each thumbnail from a small-image path built from athleteId,
 * activityId and the photo name, and sizes it to a fifth of the screen height. Tapping a thumbnail
 * launches a coroutine that scrolls the shared pager to the same index, so the row and the pager
 * use the same photo indices.
 */
package com.gardavan.avajp.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.gardavan.avajp.data.PhotoData
import com.gardavan.avajp.repository.RetrofitHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Lambda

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
        // The list is read only once here, so all items built in this call use this snapshot; a
        // new list assigned to photos takes effect only when invoke runs again.
        val photos = photos.value
        // athleteId and activityId may be null, and string templating then puts the text "null"
        // into the thumbnail path. For example, ids 5 and 12 with the name a.jpg give BASE_URL
        // followed by img/photos/5/12/s_a.jpg.
        val athleteId = athleteId
        val activityId = activityId
        val coroutineScope = coroutineScope
        val pagerState = pagerState
        // No key function is passed, so items are identified by index; PhotosRowContentType fills the
        // content-type slot.
        photosRow.items(
            photos.size, 
            (null), 
            (PhotosRowContentType(photos)), 
            (composableLambdaInstance(-1091073711, true, PhotosRowItem(
                photos,
                athleteId,
                activityId,
                coroutineScope,
                pagerState
            )) as @Composable LazyItemScope.(Int) -> Unit))
    }
}

// Content type of the row's items: the same for every photo.
internal class PhotosRowContentType(private val photos: List<PhotoData>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = null
}

// One thumbnail of the row; a tap turns the pager to that photo.
internal fun PhotosRowItem(
    photos: List<PhotoData>, athleteId: Int?, activityId: Int?,
    coroutineScope: CoroutineScope, pagerState: PagerState
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    AsyncImage(
        model = "${RetrofitHelper.BASE_URL}img/photos/$athleteId/$activityId/s_${photos[index].name}",
        contentDescription = photos[index].caption,
        modifier = Modifier
            .height(LocalConfiguration.current.screenHeightDp.dp / 5)
            .clickable { coroutineScope.launch { pagerState.scrollToPage(index) } }
    )
}
