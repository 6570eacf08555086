/*
 * Copies each settings value emitted by a flow into the view model: newToken takes its token and
 * mySettings the whole value.
 */
package com.gardavan.avajp

import android.util.Log

import com.gardavan.avajp.data.SettingsData

import kotlinx.coroutines.flow.FlowCollector

internal class SettingsCollector(private val viewModel: MainViewModel) : FlowCollector<SettingsData> {
    override suspend fun emit(value: SettingsData) {
        viewModel.apply {
            newToken = value.token
            mySettings = value
            Log.d("my", "Get new token: $value")
        }
    }
}
