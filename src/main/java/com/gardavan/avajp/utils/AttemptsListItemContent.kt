/*
 * Builds one clickable card in a lazy list for the attempt at the given index, computing its
 * average speed as a one-decimal label. The card takes a fraction of the list's width, and a tap
 * passes that attempt to showSegment.
 */
package com.gardavan.avajp.utils

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.gardavan.avajp.data.ActivityAttemptData
import java.util.Locale

@Composable
fun LazyItemScope.AttemptsListItemContent(
    items: List<ActivityAttemptData>,
    index: Int,
    cardWidth: Float,
    showSegment: (ActivityAttemptData) -> Unit,
) {
    val item = items[index]
    // m/s to km/h
    val speed = item.distance / item.time * 3.6
    // Locale.ROOT keeps the decimal separator a dot on every device locale; for example, 1000 m
    // over 200 s is 5 m/s, which gives 18.0.
    val speedLabel = String.format(Locale.ROOT, "%.1f", speed)
    // fillParentMaxWidth takes a fraction of the lazy list's size, which is why this function
    // needs a LazyItemScope receiver.
    val cardModifier: Modifier = Modifier
        .fillParentMaxWidth(cardWidth)
        .padding(end = 5.dp)
        .fillMaxHeight()
    Card(
        modifier = cardModifier.clickable { showSegment(item) },
    ) {
        AttemptsCardContent(item, this@AttemptsListItemContent, speedLabel)
    }
}
