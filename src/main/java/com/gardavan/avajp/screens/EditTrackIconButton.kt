/*
 * Wraps a back-arrow icon in a clickable icon button, packaged as a composable lambda object so
 * the click handler is fixed when the object is built.
 */
package com.gardavan.avajp.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

private class EditTrackIconButton(
	private val onClick: () -> Unit,
) : @Composable () -> Unit {
	@Composable
	override fun invoke() {
		IconButton(onClick = onClick) {
			Icon(Icons.Filled.ArrowBack, contentDescription = null)
		}
	}
}
