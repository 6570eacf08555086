/*
 * Back-arrow icon button whose click runs the given callback. Its accessibility label comes from a
 * string resource.
 */
package com.gardavan.avajp.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.gardavan.avajp.R

@Composable
private fun NavigationIconButton(onClick: () -> Unit) {
    // The arrow is auto-mirrored, so it flips in right-to-left layouts.
    IconButton(
        onClick = onClick,
        content = {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = stringResource(R.string.back_button),
            )
        },
    )
}
