package com.gardavan.avajp

import com.gardavan.avajp.data.SettingsData

/**
 * Logs out by saving all-default settings and resetting token to an empty string.
 */
internal suspend fun clearLoginSettings(viewModel: MainViewModel) {
    val settings = SettingsData()
    viewModel.datastore.saveLoginSettings(settings)
    viewModel.token.value = ""
}
