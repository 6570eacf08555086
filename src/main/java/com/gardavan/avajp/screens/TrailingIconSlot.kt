/*
 * Shows the standard dropdown arrow for the edit field, drawn expanded or collapsed according to
 * the shared expanded flag read at each recomposition.
 */
package com.gardavan.avajp.screens

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@OptIn(ExperimentalMaterial3Api::class)
internal class TrailingIconSlot(
    private val expandedAccess: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        ExposedDropdownMenuDefaults.TrailingIcon(expanded = expandedAccess.value)
    }
}
