/*
 * Trailing arrow for a dropdown field. It reads the shared expanded flag during composition, so
 * the arrow redraws in its open or closed form whenever the menu opens or closes.
 */
package com.gardavan.avajp.screens

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@OptIn(ExperimentalMaterial3Api::class)
internal class ImportFileTrailingIcon(expandedVisible: MutableState<Boolean>) : @Composable () -> Unit {

    private val expandedVisible: MutableState<Boolean> = expandedVisible

    @Composable
    override fun invoke() {
        ExposedDropdownMenuDefaults.TrailingIcon(expanded = expandedVisible.value)
    }
}
