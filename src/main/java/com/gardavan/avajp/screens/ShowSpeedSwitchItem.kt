/*
 * Renders one settings switch row through SwitchMenuItem, bound to the DataStoreManager.SHOW_SPEED
 * key and the current showSpeed value.
 */
package com.gardavan.avajp.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import com.gardavan.avajp.R
import com.gardavan.avajp.data.SettingsData
import com.gardavan.avajp.repository.DataStoreManager

@Composable
internal fun LazyItemScope.ShowSpeedSwitchItem(
    settingsDataStore: DataStoreManager,
    currentSettings: State<SettingsData>
) {
    // Reading currentSettings.value during composition subscribes this item to the state, so a
    // settings change recomposes it with the new switch position.
    SwitchMenuItem(
        settingsManager = settingsDataStore,
        text = stringResource(R.string.show_speed),
        help = stringResource(R.string.show_speed_help),
        parameterName = DataStoreManager.SHOW_SPEED,
        value = currentSettings.value.showSpeed,
    )
}
