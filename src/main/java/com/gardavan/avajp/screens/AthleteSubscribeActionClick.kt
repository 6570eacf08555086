package com.gardavan.avajp.screens

import com.gardavan.avajp.MainViewModel

internal class AthleteSubscribeActionClick(
    private val viewModel: MainViewModel,
    private val athleteId: Int?
) : () -> Unit {
    /**
     * The same call as AthleteSubscribeClick. athleteId must be non-null here, or the !! throws.
     */
    override operator fun invoke() {
        viewModel.subscribe(athleteId!!)
    }
}
