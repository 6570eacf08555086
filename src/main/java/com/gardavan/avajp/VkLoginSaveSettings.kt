package com.gardavan.avajp

import com.gardavan.avajp.data.LoginData
import com.gardavan.avajp.data.SettingsData

/**
 * Stores the API key from the login response in DataStore.
 */
suspend fun MainViewModel.vkLoginSaveSettings(tokenDto: LoginData) {
    // Only api_key is passed; other SettingsData fields keep their defaults.
    datastore.saveLoginSettings(
        SettingsData(token = tokenDto.api_key)
    )
}
