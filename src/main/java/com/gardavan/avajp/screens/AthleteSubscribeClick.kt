package com.gardavan.avajp.screens

import com.gardavan.avajp.MainViewModel

internal class AthleteSubscribeClick(
    private val viewModel: MainViewModel,
    private val athleteId: Int?
) : () -> Unit {
    /**
     * athleteId must be non-null when clicked, or the !! throws.
     */
    override operator fun invoke() {
        viewModel.subscribe(athleteId!!)
    }
}
