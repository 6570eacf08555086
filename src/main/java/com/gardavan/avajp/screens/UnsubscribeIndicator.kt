/*
 * Draws the trailing action for an unsubscribe row: a spinner while unsubscribeProgress is true,
 * otherwise a red delete icon.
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

private class UnsubscribeIndicator(
    private val unsubscribeProgress: MutableState<Boolean>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Reading unsubscribeProgress.value here subscribes this composable to that state, so it
        // recomposes when the request starts or finishes.
        if (unsubscribeProgress.value) CircularProgressIndicator() else Icon(
            Icons.Default.Delete,
            contentDescription = stringResource(id = R.string.kick_followers),
            tint = avaRed
        )
    }
}
