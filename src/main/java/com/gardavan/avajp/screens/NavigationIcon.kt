/*
 * Back button for a top bar: an icon button showing the auto-mirrored back arrow, which flips in
 * right-to-left layouts, and calling onClick when tapped.
 */
package com.gardavan.avajp.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
fun NavigationIcon(onClick: () -> Unit) {
    IconButton(onClick = { onClick() }) {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = null
        )
    }
}
