package com.gardavan.avajp.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import com.utsman.osmandcompose.OsmAndroidScope
import com.utsman.osmandcompose.Polyline
import org.osmdroid.util.GeoPoint

// Draws every recorded track segment as a red line on the map.
@Composable
internal fun OsmAndroidScope.ShowItemTrackLines(pointsTrack: MutableState<List<List<GeoPoint>>>) {
    // Each inner list becomes a separate polyline, so segments are never joined; an empty list
    // draws nothing.
    pointsTrack.value.forEach {
        Polyline(
            it.toList(),
            color = Color.Red,
            width = 6f
        )
    }
}
