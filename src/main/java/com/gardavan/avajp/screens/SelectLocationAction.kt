/*
 * Selection callback that copies a chosen location's name and id into held states, then hides the
 * panel.
 */
package com.gardavan.avajp.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.gardavan.avajp.data.LocationData

internal class SelectLocationAction(
    private val location: MutableState<String>,
    private val resultLocation: LocationData,
    private val locationId: MutableIntState,
    private val showLocationsPanel: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        location.value = resultLocation.location
        // Name and id are written together so they describe the same entry.
        locationId.intValue = resultLocation.location_id
        showLocationsPanel.value = false
    }
}
