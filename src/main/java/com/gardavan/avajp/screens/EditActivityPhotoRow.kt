package com.gardavan.avajp.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.gardavan.avajp.MainViewModel
import com.gardavan.avajp.repository.RetrofitHelper

/** Renders a horizontally scrolling row of activity photo thumbnails; clicking one asks to delete it. */
class EditActivityPhotoRow(
    private val viewModel: MainViewModel,
    private val showPhotoDeleteDialog: MutableState<Boolean>,
    private val deletePhotoId: MutableIntState,
    private val deletePhotoIndex: MutableIntState,
) : (LazyListScope) -> Unit {

    /**
     * Reads the photo list from the view model when the row is built, so the row shows whatever
     * photos that state holds at that moment.
     */
    override fun invoke(lazyRow: LazyListScope) {
        val listData = viewModel.oneActivityData.value.photos
        lazyRow.items(
            listData.size, null, { listData.get(it); null }) { index: Int ->
            val itemData = listData.get(index)
            // A thumbnail URL is built from the base URL, the athlete id, the activity id and the
            // file name with an "s_" prefix; for example athlete 7, activity 42 and name "a.jpg"
            // give BASE_URL + "img/photos/7/42/s_a.jpg".
            val base = "${RetrofitHelper.BASE_URL}img/photos/"
            val activityRef = viewModel.oneActivityData.value
            val imageUrl =
                base + activityRef.athlete_id.toString() + "/" + activityRef.activity_id.toString() + "/s_" + itemData.name

            // Each thumbnail is cropped to fill a 200dp square with 6dp padding, and its content
            // description combines the photo id with its list index.
            AsyncImage(
                model = imageUrl,
                contentDescription = "photo_" + itemData.photo_id.toString() + "_" + index,
                contentScale = ContentScale.Crop,
                modifier = Modifier
                    .padding(6.dp)
                    .size(200.dp)
                    .clickable {
                        // A tap raises the delete dialog flag and records the photo's id and its
                        // list position in the shared states, so later code can tell which photo
                        // was chosen.
                        showPhotoDeleteDialog.value = true
                        deletePhotoId.intValue = itemData.photo_id
                        deletePhotoIndex.intValue = index
                    }
            )

        }
    }
}
