/*
 * Composable back-arrow icon button that passes each tap on to the given callback.
 */
package com.gardavan.avajp.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class AthleteBackButton(
    private val onClick: () -> Unit
) : @Composable () -> Unit {
    @Composable
    override operator fun invoke() {
        // The wrapper is remembered with onClick as its key, so it is rebuilt only when a
        // different callback is passed.
        IconButton(onClick = remember(onClick) { AthleteOnClick(onClick) }) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
        }
    }
}
