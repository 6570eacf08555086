/*
 * Renders one dropdown menu entry as plain text at 18 sp.
 */
package com.gardavan.avajp.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
fun DropdownItemText(text: String) {
    Text(text, fontSize = 18.sp)
}
