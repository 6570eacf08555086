/*
 * Checks location permissions, then polls the client's last-location task every 500 ms. Each
 * non-null position is passed to the view model until the task completes.
 */
package com.gardavan.avajp.screens

import com.google.accompanist.permissions.ExperimentalPermissionsApi
import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.util.Log

import androidx.compose.runtime.MutableState
import androidx.core.app.ActivityCompat

import com.google.accompanist.permissions.MultiplePermissionsState
import com.gardavan.avajp.MainViewModel

import kotlinx.coroutines.delay

import mobileservices.location.FusedLocationProviderClient

@OptIn(ExperimentalPermissionsApi::class)
suspend fun pollCurrentLocation(
    locationPermissionsState: MultiplePermissionsState,
    context: Context,
    locationClient: FusedLocationProviderClient,
    searchActive: MutableState<Boolean>,
    viewModel: MainViewModel
) {
    // A request is launched only when every permission in the state is revoked. For example, two
    // held and both revoked gives 2 == 2, so a request is launched; one granted gives 2 != 1, so
    // none is.
    if (locationPermissionsState.permissions.size ==
        locationPermissionsState.revokedPermissions.size
    ) {
        locationPermissionsState.launchMultiplePermissionRequest()
    }
    // Both fine and coarse location must be granted; if either is missing, the function returns
    // without polling.
    if (ActivityCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) !=
        PackageManager.PERMISSION_GRANTED ||
        ActivityCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) !=
        PackageManager.PERMISSION_GRANTED
    ) {

        return
    }
    val task = locationClient.lastLocation
    delay(500)
    // Check the last-location task every 500 ms until it completes.
    while (true) {
        Log.d("my", "Current $task")
        // Each pass that finds a result sets the search flag and requests locations for its
        // coordinates, so the lookups repeat until the task completes.
        if (task.result != null) {
            Log.d(
                "my", "Current location is \n" +
                        "lat : ${task.result.latitude}\n" +
                        "long : ${task.result.longitude}\n"
            )
            searchActive.value = true
            viewModel.getLocations(
                null,
                task.result.latitude,
                task.result.longitude
            )
        } else {
            Log.d("my", "Current location await")
        }
        // The completion check runs after the result is handled, so a completed task still gets
        // one final pass before the function returns.
        if (task.isComplete) {
            return
        }
        delay(500)
    }
}
