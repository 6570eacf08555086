/*
 * Renders a modal body with a centered liked-athletes title above a lazily built list. The list's
 * content comes from LikesListContent, which receives the shared activity state, the athlete
 * callback and the dirty value. remember caches that content across recompositions.
 */
package com.gardavan.avajp.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.gardavan.avajp.R
import com.gardavan.avajp.data.ActivityData

/**
 * The caller owns the activity state holder and the showAthlete callback; this class only passes
 * them on to the list content.
 */
class ShowActivityModalContent(
    private val activity: MutableState<ActivityData>,
    private val showAthlete: (Int) -> Unit,
    private val dirty: Int
) {
    // Composable content for the modal: a title above the list of liked athletes
    @Composable
    fun ColumnScope.Content() {
        // The navigation-bar inset is applied first, so the extra 10dp of bottom space sits above
        // the system bar, not under it.
        Column(
            modifier = Modifier
                .navigationBarsPadding()
                .padding(
                    start = 0.dp,
                    top = 0.dp,
                    end = 0.dp,
                    bottom = 10.dp
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                stringResource(R.string.title_liked),
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Center
            )

            // Padding follows fillMaxWidth, so the 8dp is inset inside the full width.
            LazyColumn(
                modifier = Modifier.fillMaxWidth().padding(8.dp),
                content = remember(activity, showAthlete) {
                    // Only activity and showAthlete are remember keys, so a different dirty value
                    // alone does not rebuild the cached content.
                    LikesListContent(activity, showAthlete, dirty)
                }
            )
        }
    }
}
