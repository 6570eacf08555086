/*
 * Builds one dropdown row per string in visibleList, with the first character shown uppercased.
 * Clicking a row closes the menu and stores that row's position in visible.
 */
package com.gardavan.avajp.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

private class VisibleFieldMenuItems(
	private val visibleList: Array<String>,
	private val expandedVisible: MutableState<Boolean>,
	private val visible: MutableState<Int>,
) : @Composable (ColumnScope) -> Unit {
	@Composable
	override fun invoke(scope: ColumnScope) {
		// The index i is what gets stored, not the text; picking the third entry sets visible to
		// 2.
		visibleList.forEachIndexed { i, item ->
			DropdownMenuItem(
				text = {
					Text(
						item.replaceFirstChar { it.uppercase() },
						fontSize = 18.sp
					)
				},
				onClick = {
					expandedVisible.value = false
					visible.value = i
				},
			)
		}
	}
}
