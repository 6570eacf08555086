/*
 * Supplies the items of the photo LazyRow in PhotoZone, one cropped thumbnail per chosen URI. Each
 * thumbnail's click goes to a RemoveImageAction built from the same shared state and that URI. The
 * list is read from state inside invoke, so a change to it rebuilds the row's items.
 */
package com.gardavan.avajp.screens

import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import kotlin.jvm.internal.Lambda

/**
 * Item content for a lazy list of chosen image URIs. It reads the list's current value each time
 * the content is built, so an empty list gives no items. Each image is cropped to a 150 dp square.
 */
class PickedPhotosRowContent (private val selectImageUris: MutableState<List<Uri>>): Lambda<Unit>(1),
    (LazyListScope) -> Unit  {
    /**
     * LazyRow calls this with its scope whenever the items are built. There is one item per URI,
     * in list order, and no keys are given, so items are tracked by position.
     */
    override fun invoke(scope: LazyListScope) {
        val images = selectImageUris.value
        scope.items(images) { uri ->
            AsyncImage(
                model = uri,
                contentDescription = "img",
                modifier = Modifier
                    .size(150.dp)
                    .padding(horizontal = 4.dp, vertical = 0.dp)
                    .clickable(onClick = RemoveImageAction(selectImageUris, uri)),
                contentScale = ContentScale.Crop
            )
        }
    }
}
