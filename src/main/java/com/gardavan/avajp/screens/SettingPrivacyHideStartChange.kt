/*
 * Callback that stores each new hide-start value in the shared float state.
 */
package com.gardavan.avajp.screens

import androidx.compose.runtime.MutableFloatState

internal class SettingPrivacyHideStartChange(private val hideStart: MutableFloatState) : (Float) -> Unit {
    override fun invoke(p1: Float) {
        hideStart.floatValue = p1
    }
}
