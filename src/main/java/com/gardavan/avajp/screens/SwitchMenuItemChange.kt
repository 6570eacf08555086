/*
 * Handles a switch toggle: the new value goes into the shared BooleanRef at once, then a coroutine
 * on the given scope persists it under parameterName.
 */
package com.gardavan.avajp.screens

import androidx.datastore.preferences.core.Preferences

import com.gardavan.avajp.repository.DataStoreManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import kotlin.jvm.internal.Ref

private class SwitchMenuItemChange(
    private val switcher: Ref.BooleanRef,
    private val scope: CoroutineScope,
    private val settingsManager: DataStoreManager,
    private val parameterName: Preferences.Key<Boolean>
): Function1<Boolean, Unit> {
    override fun invoke(element: Boolean) {
        switcher.element = element

        // Saving is not awaited, so invoke returns before the write finishes.
        scope.launch {
            settingsManager.saveBooleanSetting(parameterName, element)
        }
    }
}
