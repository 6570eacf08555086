/*
 * Chooses the content of the kick button from the unsubscribe flag: a spinner while the flag is
 * true, otherwise a red delete icon with a localized description.
 */
package com.gardavan.avajp.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.gardavan.avajp.R
import com.gardavan.avajp.ui.theme.avaRed

// Icon content of the kick-follower button: a progress indicator while unsubscribing, otherwise the delete icon
internal class KickFollowersIconContent(
    private val unsubscribeProgress: MutableState<Boolean>
) {
    @Composable operator fun invoke() {
        // Reading the state value here makes this content recompose whenever the flag changes, so
        // the icon switches with no further call.
        if (unsubscribeProgress.value) {
            CircularProgressIndicator()
        } else {
            Icon(
                imageVector = Icons.Default.Delete,
                contentDescription = stringResource(R.string.kick_followers),
                tint = avaRed,
            )
        }
    }
}
