/*
 * Writes whatever value the BooleanRef holds at call time under the given preference key,
 * suspending until the save call returns.
 */
package com.gardavan.avajp.screens

import androidx.datastore.preferences.core.Preferences

import com.gardavan.avajp.repository.DataStoreManager

import kotlin.jvm.internal.Ref

private suspend fun saveSwitchMenuItemSetting(
    settingsManager: DataStoreManager,
    parameterName: Preferences.Key<Boolean>,
    switcher: Ref.BooleanRef
){
    settingsManager.saveBooleanSetting(parameterName, switcher.element)
}
