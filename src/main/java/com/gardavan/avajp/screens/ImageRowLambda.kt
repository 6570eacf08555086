package com.gardavan.avajp.screens

import android.net.Uri
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

class ImageRowLambda(
    private val selectImageUris: MutableState<List<Uri>>
) : (LazyListScope) -> Unit {
    override fun invoke(lazyRow: LazyListScope) {
        // Read once so the item count and every item's lookup use the same list snapshot.
        val selected = selectImageUris.value
        lazyRow.items(
            count = selected.size,
            key = null,
            contentType = { null }
        ) { index ->
            ImageItemContentLambda(selected)(index)
        }
    }
}
