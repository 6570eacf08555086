/*
 * Adds one lazy-list item per selected image URI, each a 100dp cropped thumbnail loaded
 * asynchronously by Coil. Tapping a thumbnail runs RemoveSelectedPhoto with both shared states and
 * that thumbnail's URI.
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

/**
 * uploadImage is not read here; it is only handed on to each thumbnail's RemoveSelectedPhoto.
 */
internal class ImageItemsBuilder(
    private val selectImageUris: MutableState<List<Uri>>,
    private val uploadImage: MutableState<Boolean>,
) : (LazyListScope) -> kotlin.Unit {
    override fun invoke(scope: LazyListScope) {
        // No key is given, so items are identified by position: removing the first of three URIs
        // shifts the other two up one slot.
        scope.items(selectImageUris.value)
        { uri ->
            AsyncImage(
                model = uri,
                contentDescription = "img",
                modifier = Modifier
                    .size(100.dp)
                    .padding(horizontal = 4.dp)
                    .clickable(onClick = RemoveSelectedPhoto(uploadImage, selectImageUris, uri)),
                contentScale = ContentScale.Crop,
            )
        }
    }
}
