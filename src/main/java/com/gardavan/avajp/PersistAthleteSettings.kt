/*
 * Saves login settings holding the given token, the athlete's id and a display name of first and
 * last name.
 */
package com.gardavan.avajp

import com.gardavan.avajp.data.AthleteData
import com.gardavan.avajp.data.SettingsData

internal suspend fun persistAthleteSettings(
    viewModel: MainViewModel, token: String,
    athlete: AthleteData
) {
    // Fields not passed keep their SettingsData defaults.
    val settings =
        SettingsData(
            token = token,
            athleteId = athlete.athlete_id,
            athleteName = athlete.firstname + " " + athlete.lastname
        )
    viewModel.datastore.saveLoginSettings(settings)
}
