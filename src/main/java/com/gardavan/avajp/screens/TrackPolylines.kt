/*
 * Draws a segmented track on the map as separate polylines, so gaps between segments stay
 * unjoined, and reading the state during composition redraws the lines when the track changes.
 */
package com.gardavan.avajp.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import com.utsman.osmandcompose.OsmAndroidScope
import com.utsman.osmandcompose.Polyline
import org.osmdroid.util.GeoPoint

internal class TrackPolylines(
    private val pointsTrack: MutableState<List<List<GeoPoint>>>,
) : @Composable (OsmAndroidScope) -> Unit {
    @Composable
    override fun invoke(p1: OsmAndroidScope) {
        with(p1) {
            // One red line per track segment
            pointsTrack.value.forEach { part ->
                Polyline(part.toList(), Color.Red, 6f)
            }
        }
    }
}
