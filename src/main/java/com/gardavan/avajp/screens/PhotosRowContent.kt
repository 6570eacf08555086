/*
 * Fills a lazy row with cropped 150 dp thumbnails of the activity's photos, loaded from a URL
 * built from the server base URL, athlete id, activity id and the photo name with an s_ prefix.
 * Clicking a thumbnail calls showPhotos with the athlete id, the activity id and that photo's
 * index.
 */
package com.gardavan.avajp.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.gardavan.avajp.data.ActivityData
import com.gardavan.avajp.repository.RetrofitHelper

internal class PhotosRowContent(
  private val activity: MutableState<ActivityData>,
  private val showPhotos: (athleteId: Int, activityId: Int, index: Int) -> Unit,
  private val dirty: Int
) : (LazyListScope) -> Unit {
  override fun invoke(lazyRow: LazyListScope) {
    val photos = activity.value.photos
    // Photos past the fifth still get list slots, but those slots emit nothing and take no space.
    lazyRow.itemsIndexed(photos) { index, photo ->
      // Only the first five photos get a thumbnail
      if (index < 5) {
        // For example, athlete 7, activity 12 and photo a.jpg give BASE_URL followed by
        // /img/photos/7/12/s_a.jpg.
        AsyncImage(
          model =
            RetrofitHelper.BASE_URL + "/img/photos/" + activity.value.athlete_id + "/" + activity.value.activity_id + "/s_" + photo.name,
          contentDescription = "photo_" + photo.photo_id + "_" + index,
          modifier = Modifier.padding(6.dp).size(150.dp)
            .clickable(onClick = remember(showPhotos, activity, index) {
              { showPhotos(activity.value.athlete_id, activity.value.activity_id, index) }
            }),
          contentScale = ContentScale.Crop
        )
      }
    }
  }
}
