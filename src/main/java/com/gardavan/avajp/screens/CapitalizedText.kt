/*
 * Renders a string at 18 sp with its first character uppercased.
 */
package com.gardavan.avajp.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal class CapitalizedText(private val text: String) {
    @Composable
    operator fun invoke() {
        // Guarding empty text avoids first() throwing; "red" becomes "Red".
        val cap = if (text.isNotEmpty()) text.first().uppercase() + text.substring(1) else text
        Text(cap, fontSize = 18.sp)
    }
}
