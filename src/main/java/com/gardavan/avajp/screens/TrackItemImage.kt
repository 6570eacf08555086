/*
 * Renders the item at a given index of a lazy list as a 100 dp square image, cropped to fill and
 * loaded asynchronously by Coil.
 */
package com.gardavan.avajp.screens

import android.net.Uri
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

class TrackItemImage(
    private val items: List<Any?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Every item must be a Uri; any other value, null included, throws ClassCastException.
        val image = items[index] as Uri
        with(scope) {
            AsyncImage(
                model = image,
                contentDescription = "img",
                modifier = Modifier
                    .size(100.dp)
                    .padding(horizontal = 4.dp),
                contentScale = ContentScale.Crop,
            )
        }
    }
}
