/*
 * Binds the show-move-time preference to a switch row. It passes SwitchMenuItem the store, the
 * localized label and help text, the preference key and the current value.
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
fun LazyItemScope.ShowMoveTimeSwitchItem(
    settingsDataStore: DataStoreManager, currentSettings: State<SettingsData>
) {
    // Reading currentSettings.value during composition subscribes this item, so the switch
    // recomposes whenever the stored setting changes.
    SwitchMenuItem(
        settingsDataStore,
        stringResource(R.string.show_move_time),
        stringResource(R.string.show_move_time_help),
        DataStoreManager.SHOW_MOVE_TIME,
        currentSettings.value.showMoveTime
    )
}
