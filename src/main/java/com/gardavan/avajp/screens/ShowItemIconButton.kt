/*
 * Draws a back-arrow icon button whose click forwards to the lambda given at construction. Calling
 * the instance from a composable renders the button.
 */
package com.gardavan.avajp.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** Navigation icon of the top bar; a click invokes [onClick]. */
internal class ShowItemIconButton(private val onClick: () -> Unit) {
        @Composable
        operator fun invoke() {
            // The wrapper lambda is kept across recompositions and rebuilt only when onClick
            // changes, so IconButton receives a stable callback.
            val onClick = remember(onClick) { { onClick() } }
            IconButton(onClick = onClick) {
                Icon(
                    imageVector = Icons.Filled.ArrowBack,
                    contentDescription = "Back"
                )
            }
        }
    }
