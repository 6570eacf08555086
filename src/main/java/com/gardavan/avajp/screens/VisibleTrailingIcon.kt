/*
 * Composable lambda that draws the Material3 exposed-dropdown trailing arrow, pointing open or
 * closed as expandedVisible says.
 */
package com.gardavan.avajp.screens

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@OptIn(ExperimentalMaterial3Api::class)
private class VisibleTrailingIcon(
    private val expandedVisible: MutableState<Boolean>,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // Reading expandedVisible.value inside composition subscribes this icon, so it recomposes
        // when the menu opens or closes.
        ExposedDropdownMenuDefaults.TrailingIcon(expanded = expandedVisible.value)
    }
}
