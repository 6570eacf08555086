/*
 * Composable label for the unsubscribe button. It shows the loading text while subscribeState is
 * loading, and the unsubscribe text otherwise.
 */
package com.gardavan.avajp.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.gardavan.avajp.MainViewModel
import com.gardavan.avajp.R

internal class AthleteUnsubscribeText(
    private val viewModel: MainViewModel
) : @Composable (RowScope) -> Unit {
    @Composable
    override operator fun invoke(outlinedButton: RowScope) {
        // Uses the same subscribeState isLoading check as the subscribe labels; only the string
        // shown when idle differs.
        if (viewModel.subscribeState.value.isLoading) Text(stringResource(R.string.text_loading)) else Text(
            stringResource(R.string.button_unsubscribe)
        )
    }
}
