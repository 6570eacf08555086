/*
 * Draws the kick button's content from the progress flag: a spinner while the flag is true,
 * otherwise a red Delete icon.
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

// Shows a spinner while the removal runs, otherwise the delete icon.
@Composable
internal fun KickFollowerIcon(
    unsubscribeProgress: MutableState<Boolean>,
) {
    // Reading value subscribes this composable, so it redraws when KickFollowerAction changes the
    // flag.
    if (unsubscribeProgress.value) {
        CircularProgressIndicator()
    } else {
        Icon(
            imageVector = Icons.Default.Delete,
            contentDescription = stringResource(id = R.string.kick_followers),
            tint = avaRed
        )
    }
}
