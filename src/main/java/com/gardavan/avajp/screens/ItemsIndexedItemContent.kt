/*
 * Renders one thumbnail per index of a lazy list, loading the image at the item's name with an s_
 * prefix under the athlete and activity path. Tapping a thumbnail launches a coroutine in the
 * shared scope that scrolls the shared pager to the same index. The index must therefore be valid
 * both for items and for the pager's pages.
 */
package com.gardavan.avajp.screens

import android.util.Log

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage

import com.gardavan.avajp.data.PhotoData
import com.gardavan.avajp.repository.RetrofitHelper

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ItemsIndexedItemContent(
    private val items: List<PhotoData>,
    private val athleteId: Int?,
    private val activityId: Int?,
    private val coroutineScope: CoroutineScope,
    private val pagerState: PagerState
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val item = items[index]
        Log.d("my", "${RetrofitHelper.BASE_URL}img/photos/$athleteId/$activityId/s_${item.name}")
        // The model repeats the logged URL. A null athleteId or activityId is written into the
        // path as the text null, so for example athleteId 7, a null activityId and name a.jpg give
        // img/photos/7/null/s_a.jpg.
        AsyncImage(
            model = "${RetrofitHelper.BASE_URL}img/photos/$athleteId/$activityId/s_${item.name}",
            contentDescription = "photo_$item",
            modifier = Modifier
                .padding(6.dp)
                .fillMaxWidth()
                .clickable { coroutineScope.launch { pagerState.scrollToPage(index) } },
        )
    }
}
