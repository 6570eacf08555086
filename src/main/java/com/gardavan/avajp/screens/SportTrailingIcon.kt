/*
 * Shows the standard dropdown arrow for the sport menu.
 */
package com.gardavan.avajp.screens

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SportTrailingIcon(expandedSport: MutableState<Boolean>) {
    // The arrow's direction follows the shared expanded flag, so it changes whenever the menu
    // opens or closes.
    ExposedDropdownMenuDefaults.TrailingIcon(expanded = expandedSport.value)
}
