/*
 * Shows a spinner while the shared unsubscribe flag is true, and otherwise a red delete icon
 * described by the kick_followers string.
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

@Composable
fun UnsubscribeIcon(unsubscribeProgress: MutableState<Boolean>) {
    // Reading the state here makes the icon recompose whenever the flag flips.
    if (unsubscribeProgress.value) {
        CircularProgressIndicator()
    } else {
        Icon(Icons.Default.Delete, stringResource(R.string.kick_followers), tint = avaRed)
    }
}
