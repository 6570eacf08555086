/*
 * Shows a spinner while the shared confirmProgress flag is true and a green done icon otherwise,
 * so a caller that toggles the flag around a request swaps the two in place.
 */
package com.gardavan.avajp.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Done
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

import com.gardavan.avajp.R
import com.gardavan.avajp.ui.theme.avaGreen

@Composable
internal fun ConfirmProgressIcon(confirmProgress: MutableState<Boolean>) {
	// Reading value here subscribes this composable, so it recomposes whenever the flag changes.
	if (confirmProgress.value)
		CircularProgressIndicator()
	else
		Icon(
			imageVector = Icons.Default.Done,
			contentDescription = stringResource(id = R.string.plus_followers),
			tint = avaGreen
		)
}
