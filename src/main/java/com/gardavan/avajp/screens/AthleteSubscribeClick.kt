package com.gardavan.avajp.screens

import com.gardavan.avajp.MainViewModel

internal class AthleteSubscribeClick(
    private val viewModel: MainViewModel,
    private val athleteId: Int?
) : () -> Unit {
    /**
     * athleteId may be null and is passed to subscribe unchanged.
     */
    override operator fun invoke() {
        viewModel.subscribe(athleteId)
    }
}
