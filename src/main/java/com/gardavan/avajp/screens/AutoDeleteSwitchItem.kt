package com.gardavan.avajp.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import com.gardavan.avajp.R
import com.gardavan.avajp.data.SettingsData
import com.gardavan.avajp.repository.DataStoreManager

/**
 * Represents a lazy item in the settings screen for auto-deletion configuration.
 *
 * @param settingsDataStore The data store manager for settings.
 * @param currentSettings The current settings state.
 */
@Composable
internal fun LazyItemScope.AutoDeleteSwitchItem(
    settingsDataStore: DataStoreManager,
    currentSettings: State<SettingsData>
) {
    // Reading currentSettings.value here ties recomposition to this item when settings change; the
    // store is handed the AUTO_DELETE key.
    SwitchMenuItem(
        settingsManager = settingsDataStore,
        text = stringResource(R.string.auto_delete),
        help = stringResource(R.string.auto_delete_help),
        parameterName = DataStoreManager.AUTO_DELETE,
        value = currentSettings.value.autoDelete,
    )
}
