/*
 * Builds the sport dropdown's rows from a SportData list, one row per item in list order. Clicking
 * a row closes the menu and stores that item's sportId as the selected sport.
 */
package com.gardavan.avajp.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Done
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

import com.gardavan.avajp.data.SportData

private class SportFieldMenuItems(
	private val items: java.util.ArrayList<SportData>,
	private val expanded: MutableState<Boolean>,
	private val sport: MutableState<Int>,
) : @Composable (ColumnScope) -> Unit {
	@Composable
	override fun invoke(scope: ColumnScope) {
		items.forEach { item ->
			DropdownMenuItem(
				text = { Text(item.title, fontSize = 18.sp) },
				onClick = {
					expanded.value = false
					sport.value = item.sportId
				},
				leadingIcon = {
					if (item.sportId == sport.value) {
						// Only rows whose sportId equals the current selection get the tick; if
						// two items share an id, both rows are ticked.
						Icon(Icons.Default.Done, contentDescription = "Selected")
					}
				},
			)
		}
	}
}
