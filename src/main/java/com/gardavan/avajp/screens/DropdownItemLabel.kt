/*
 * Renders one dropdown entry's text at 18sp, called as a function inside a composable slot.
 */
package com.gardavan.avajp.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal class DropdownItemLabel(
    private val text: String,
) {
    @Composable
    operator fun invoke() {
        androidx.compose.material3.Text(text = text, fontSize = 18.sp)
    }
}
