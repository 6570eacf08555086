/*
 * Builds a composable lambda that renders the current activity's description as styled HTML text.
 */
package com.gardavan.avajp.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.gardavan.avajp.data.ActivityData
import com.gardavan.avajp.utils.HtmlStyledText

internal fun descriptionContent(
    activity: MutableState<ActivityData>
) = @Composable {
    // The activity state is read inside the lambda, so assigning a new ActivityData recomposes the
    // text. Typography and colour come from whichever MaterialTheme is in force where the lambda
    // runs.
    HtmlStyledText(
        html = activity.value.description,
        modifier = Modifier.padding(horizontal = 4.dp),
        style = MaterialTheme.typography.bodyLarge,
        color = MaterialTheme.colorScheme.onBackground
    )
}
