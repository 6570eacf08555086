/*
 * Shows a back-arrow icon button, labelled by the back string resource, whose clicks are forwarded
 * to onClick.
 */
package com.gardavan.avajp.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.gardavan.avajp.R

@Composable
fun PhotosIconButton(onClick: () -> Unit) {
    // Keying remember on onClick keeps one wrapper across recompositions until the callback itself
    // changes.
    IconButton(
        onClick = remember(onClick) { PhotosIconButtonClick(onClick) },
        content = {
            Icon(Icons.Default.ArrowBack, stringResource(R.string.back))
        })
}
