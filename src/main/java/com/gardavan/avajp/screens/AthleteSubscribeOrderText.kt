/*
 * Composable label that shows the loading text while subscribeState is loading, and the
 * subscribe-order text otherwise.
 */
package com.gardavan.avajp.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.gardavan.avajp.MainViewModel
import com.gardavan.avajp.R

internal class AthleteSubscribeOrderText(
    private val viewModel: MainViewModel
) : @Composable (RowScope) -> Unit {
    @Composable
    override operator fun invoke(button: RowScope) {
        // This is the same check as in AthleteSubscribeButtonText; only the string resource shown
        // when idle differs.
        if (viewModel.subscribeState.value.isLoading) Text(stringResource(R.string.text_loading)) else Text(
            stringResource(R.string.button_subscribe_order)
        )
    }
}
