package com.gardavan.avajp.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import com.gardavan.avajp.R
import com.gardavan.avajp.data.SettingsData
import com.gardavan.avajp.repository.DataStoreManager

/**
 * This function represents a settings item for enabling automatic sending,
 * preceded by the profile section header.
 *
 * @receiver The LazyItemScope used for lazy item composition.
 * @param settingsDataStore The DataStoreManager instance for accessing and updating settings data.
 * @param currentSettings The current settings data.
 */
@Composable
internal fun LazyItemScope.AutoSendSwitchItem(
    settingsDataStore: DataStoreManager,
    currentSettings: State<SettingsData>
) {
    // The profile section header is emitted here, so this item must stay first in that section;
    // moving the item moves the header.
    SettingsHeader(header = stringResource(R.string.profile_screen))
    // Reading currentSettings.value during composition recomposes this switch when the settings
    // State changes.
    SwitchMenuItem(
        settingsManager = settingsDataStore,
        text = stringResource(R.string.auto_send),
        help = stringResource(R.string.auto_send_help),
        parameterName = DataStoreManager.AUTO_SEND,
        value = currentSettings.value.autoSend
    )
}
