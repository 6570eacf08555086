package com.gardavan.avajp

import com.gardavan.avajp.data.AthleteData
import com.gardavan.avajp.data.SettingsData

internal suspend fun persistAthleteSettings(
    viewModel: MainViewModel, token: String,
    tokenDto: AthleteData
) {
    // Fields not passed here keep their SettingsData defaults.
    val settings =
        SettingsData(
            token = token,
            athleteId = tokenDto.athlete_id,
            athleteName = tokenDto.firstname + " " + tokenDto.lastname
        )
    viewModel.datastore.saveLoginSettings(settings)
}
