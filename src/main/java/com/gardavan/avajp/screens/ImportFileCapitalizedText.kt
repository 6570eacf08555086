/*
 * Shows a string at 18sp with its first character upper-cased, so "running" renders as "Running".
 */
package com.gardavan.avajp.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import java.util.Locale

internal class ImportFileCapitalizedText(val text: String) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        var text = text
        if (text.isNotEmpty()) {
            // Empty text is skipped because text[0] would throw, and Locale.ROOT keeps the casing
            // free of device-locale rules.
            text = text[0].toString().uppercase(Locale.ROOT) + text.substring(1)
        }
        Text(text = text, fontSize = 18.sp)
    }
}
