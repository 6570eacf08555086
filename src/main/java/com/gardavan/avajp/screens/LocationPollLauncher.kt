/*
 * No-argument callback that starts a location poll on the given coroutine scope with the IO
 * dispatcher. It forwards its stored permission state, context, location client, search flag and
 * view model unchanged to pollCurrentLocation.
 */
package com.gardavan.avajp.screens

import com.google.accompanist.permissions.ExperimentalPermissionsApi
import android.content.Context

import androidx.compose.runtime.MutableState

import com.google.accompanist.permissions.MultiplePermissionsState
import com.gardavan.avajp.MainViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import mobileservices.location.FusedLocationProviderClient

@OptIn(ExperimentalPermissionsApi::class)
internal class LocationPollLauncher(
    private val scope: CoroutineScope,
    private val locationPermissionsState: MultiplePermissionsState,
    private val context: Context,
    private val locationClient: FusedLocationProviderClient,
    private val searchActive: MutableState<Boolean>,
    private val viewModel: MainViewModel,
) : () -> Unit {
    override fun invoke() {
        // Returns at once without waiting for the poll. Each invoke starts a new coroutine, and
        // the scope's cancellation also cancels it.
        scope.launch(Dispatchers.IO) {
            pollCurrentLocation(
                locationPermissionsState,
                context,
                locationClient,
                searchActive,
                viewModel
            )
        }
    }
}
