/*
 * Draws a back-arrow icon button for the edit screen's top app bar and passes each press on to the
 * onClick lambda it was built with.
 */
package com.gardavan.avajp.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** Icon button of the EditActivity top app bar; calls onClick when pressed. */
class EditActivityIconButtonContent(
    private val onClick: () -> Unit,
    private val dirty: Int,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // Kept across recompositions and rebuilt only when a different onClick is passed in, so
        // the button always calls the current handler.
        val customHandler = remember(onClick) {
            { onClick() }
        }
        IconButton(
            onClick = customHandler,
            content = { Icon(Icons.AutoMirrored.Default.ArrowBack, contentDescription = "Go Back") }
        )
    }
}
