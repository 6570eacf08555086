/*
 * Draws the like control inside a row: a spinner while a like request is pending, otherwise a like
 * icon and the like count. It reads loadingLike, liked and itemLike, so Compose redraws it
 * whenever one of them changes. During a request, for example, it switches to the spinner and then
 * back to the filled icon with the server's new total. Content is an extension on RowScope, so it
 * can only be called from inside a Row's content.
 */
package com.gardavan.avajp.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gardavan.avajp.R

class AthleteLikeContent(
    private val loadingLike: MutableState<Boolean>,
    private val liked: MutableState<Boolean>,
    private val itemLike: MutableIntState
) {
    @Composable
    fun RowScope.Content() {
        // While loading, the spinner replaces both the icon and the count, so the old total is
        // hidden until the request finishes.
        if (loadingLike.value) {
            CircularProgressIndicator(
                modifier = Modifier.width(24.dp),
            )
        } else {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    painterResource(
                        if (liked.value) R.drawable.liked
                        else R.drawable.like
                    ),
                    contentDescription = "like",
                    modifier = Modifier.size(22.dp),
                    tint = MaterialTheme.colorScheme.onSecondaryContainer
                )
                // The count comes straight from itemLike, which on success holds the server's
                // total rather than a local increment.
                Text(
                    itemLike.intValue.toString(),
                    modifier = Modifier
                        .padding(start = 4.dp),
                    color = MaterialTheme.colorScheme.onSecondaryContainer,
                    fontSize = 16.sp
                )
            }
        }
    }
}
