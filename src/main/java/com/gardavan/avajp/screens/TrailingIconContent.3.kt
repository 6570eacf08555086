package com.gardavan.avajp.screens

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@OptIn(ExperimentalMaterial3Api::class)
internal class TrailingIconContent(private val expandedVisible: MutableState<Boolean>) {
    /**
     * Reads the state during composition, so the arrow flips whenever the menu opens or closes.
     */
    @Composable
    operator fun invoke() { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expandedVisible.value) }
}
