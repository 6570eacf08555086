/*
 * Draws a back-arrow icon button that calls the given onClick on each tap.
 */
package com.gardavan.avajp.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.NavigateBefore
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
fun manualAddNavIcon(onClick: () -> Unit) {
    IconButton(onClick = { onClick() }) {
        Icon(Icons.Outlined.NavigateBefore, contentDescription = "NavigateBefore")
    }
}
