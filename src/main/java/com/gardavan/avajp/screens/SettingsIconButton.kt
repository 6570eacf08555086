/*
 * Shows a settings gear icon button that forwards each tap to the caller's onClick, so the caller
 * decides what opening settings does.
 */
package com.gardavan.avajp.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
fun SettingsIconButton(onClick: () -> Unit) {
    IconButton(
                        onClick = { onClick() }
                    ) {
                        // Accessibility services read this content description aloud for the
                        // button.
                        Icon(
                            imageVector = Icons.Outlined.Settings,
                            contentDescription = "settings icon",
                        )
                    }
}
