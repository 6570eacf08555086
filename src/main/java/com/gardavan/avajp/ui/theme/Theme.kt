/*
 * Defines the app's brand colours and the theme composable. It puts avaMain as primary and avaRed
 * as error into Material 3's light scheme and leaves every other role at its default.
 */
package com.gardavan.avajp.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val avaMain = Color(0xFF1E6FD9)
val avaRed = Color(0xFFD32F2F)
val avaGreen = Color(0xFF388E3C)
val VkMainColor = Color(0xFF0077FF)

@Composable
fun AvajpTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = lightColorScheme(primary = avaMain, error = avaRed),
        content = content
    )
}
