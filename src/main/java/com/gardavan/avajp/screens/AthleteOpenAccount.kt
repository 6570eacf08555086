/*
 * Opens the current athlete's account page through the UriHandler. It reads athlete_id from the
 * shared state on each call, so later state changes are picked up.
 */
package com.gardavan.avajp.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.UriHandler

import com.gardavan.avajp.data.AthleteData

internal class AthleteOpenAccount(
    private val localUriHandler: UriHandler,
    private val athlete: MutableState<AthleteData>
) : () -> Unit {
    override operator fun invoke() {
        localUriHandler.openUri("https://athletes.example/account/${athlete.value.athlete_id}")
    }
}
