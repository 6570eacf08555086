/*
 * Saves login settings holding only the login response's api_key as token, with every other field
 * at its default.
 */
package com.gardavan.avajp

import com.gardavan.avajp.data.LoginData
import com.gardavan.avajp.data.SettingsData

internal suspend fun persistLoginSettings(
    viewModel: MainViewModel,
    tokenDto: LoginData
) {
    val settings = SettingsData(
        token = tokenDto.api_key,
    )
    viewModel.datastore.saveLoginSettings(settings)
}
