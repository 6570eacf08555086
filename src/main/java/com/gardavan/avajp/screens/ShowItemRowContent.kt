/*
 * Fills a lazy list with one cropped 100dp thumbnail for each selected image Uri, and each
 * thumbnail can be clicked. The shared MutableState list is read on every invoke, so Compose
 * redraws the row when the selection changes.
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

internal class ShowItemRowContent (private val selectImageUris: MutableState<List<Uri>>): (LazyListScope) -> Unit {
    override fun invoke(p1: LazyListScope) {
        val images = selectImageUris.value
        // With key = null the items are keyed by position, so removing one shifts the keys of
        // those after it.
        p1.items(
            items = images,
            key = null
        ) { uri ->
            AsyncImage(
                model = uri,
                contentDescription = "img",
                modifier = Modifier
                    .size(100.dp)
                    .padding(horizontal = 4.dp)
                    .clickable(onClick = ShowItemRemovePhoto(selectImageUris, uri)),
                contentScale = ContentScale.Crop
            )
        }
    }
}
