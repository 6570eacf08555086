/*
 * Fills a lazy row with thumbnails of the Uris held in a shared mutable state. ImageRowLambda
 * reads the list once per invocation and hands it to ImageItemContentLambda, which draws the image
 * at each index.
 */
package com.gardavan.avajp.screens

import android.net.Uri
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

class ImageRowLambda(
    private val selectImageUris: MutableState<List<Uri>>
) : (LazyListScope) -> Unit {
    override fun invoke(lazyRow: LazyListScope) {
        // Reading the state once here gives one list, so every item built in this pass indexes
        // that same list.
        val selected = selectImageUris.value
        // No key is given, so items are identified by their position.
        lazyRow.items(
            count = selected.size,
            key = null,
            contentType = { null }
        ) { index ->
            ImageItemContentLambda(selected)(index)
        }
    }
}

/**
 * One picked image of the row, shown as a 100 dp cropped thumbnail.
 */
internal class ImageItemContentLambda(private val selected: List<Uri>) {
    @Composable
    operator fun invoke(index: Int) {
        AsyncImage(
            model = selected[index],
            contentDescription = "img",
            modifier = Modifier
                .size(100.dp)
                .padding(horizontal = 4.dp),
            contentScale = ContentScale.Crop
        )
    }
}
