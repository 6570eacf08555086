/*
 * Closes the sport dropdown by writing false into its shared expanded state.
 */
package com.gardavan.avajp.screens

import androidx.compose.runtime.MutableState

internal class SportFieldDismiss(
	private val expanded: MutableState<Boolean>,
) : () -> Unit {
	override fun invoke() {
		expanded.value = false
	}
}
