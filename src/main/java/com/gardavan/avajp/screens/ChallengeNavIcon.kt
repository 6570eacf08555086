/*
 * Draws the back-arrow button for the challenge screen. The click lambda is remembered per
 * onClick, so it is rebuilt only when onClick changes.
 */
package com.gardavan.avajp.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
internal fun ChallengeNavIcon(onClick: () -> Unit) {
    IconButton(onClick = remember(onClick) { { onClick() } }) {
        Icon(Icons.Filled.ArrowBack, contentDescription = null)
    }
}
