/*
 * Draws a gray import icon as an icon button and forwards each tap to the constructor's callback
 * through an ImportFileIconClick wrapper.
 */
package com.gardavan.avajp.screens

import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import com.gardavan.avajp.R

class ImportFileIconButtonContent(private val onClick: () -> Unit) {
    @Composable
    operator fun invoke() {
        // Keyed on onClick, so the wrapper is reused across recompositions and rebuilt only when a
        // different callback instance is passed in.
        val click = remember(onClick) { ImportFileIconClick(onClick) }
        IconButton(
            onClick = click
        ) {
            Icon(
                painterResource(R.drawable.icon_group_import),
                contentDescription = "Import icon",
                tint = Color.Gray
            )
        }
    }

}
