/*
 * Closes the visibility dropdown by setting its shared expanded flag to false.
 */
package com.gardavan.avajp.screens

import androidx.compose.runtime.MutableState

private class VisibleFieldDismiss(
	private val expandedVisible: MutableState<Boolean>,
) : () -> Unit {
	override fun invoke() {
		expandedVisible.value = false
	}
}
