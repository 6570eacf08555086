/*
 * Draws the standard exposed-dropdown trailing icon for the sport field, reading the shared
 * expanded flag so the icon changes when the menu opens or closes.
 */
package com.gardavan.avajp.screens

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@OptIn(ExperimentalMaterial3Api::class)
private class SportFieldTrailingIcon(
	private val expanded: MutableState<Boolean>,
) : @Composable () -> Unit {
	@Composable
	override fun invoke() {
		ExposedDropdownMenuDefaults.TrailingIcon(expanded.value)
	}
}
