// Stand-in for osm-android-compose (not served here): a Compose wrapper over osmdroid's MapView.
package com.utsman.osmandcompose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import org.osmdroid.config.Configuration
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.OverlayManager

// The camera a map starts with; 15.0 is the zoom the screens use.
data class CameraProperty(
    var geoPoint: GeoPoint = GeoPoint(0.0, 0.0),
    var zoom: Double = 15.0,
)

// geoPoint and zoom are applied to the map when it is created; animateTo moves a shown map.
class CameraState(cameraProperty: CameraProperty) {
    internal var mapView: MapView? = null
    var geoPoint: GeoPoint = cameraProperty.geoPoint
    var zoom: Double = cameraProperty.zoom

    fun animateTo(point: GeoPoint) {
        geoPoint = point
        mapView?.controller?.animateTo(point)
    }
}

@Composable
fun rememberCameraState(cameraProperty: CameraProperty.() -> Unit): CameraState =
    remember { CameraState(CameraProperty().apply(cameraProperty)) }

// overlayManager is the shown map's; it is set when the map is created.
class OverlayManagerState {
    lateinit var overlayManager: OverlayManager
        internal set
}

@Composable
fun rememberOverlayManagerState(): OverlayManagerState = remember { OverlayManagerState() }

class OsmAndroidScope internal constructor(internal val mapView: MapView)

@Composable
fun OpenStreetMap(
    modifier: Modifier,
    cameraState: CameraState,
    overlayManagerState: OverlayManagerState = rememberOverlayManagerState(),
    onFirstLoadListener: () -> Unit = {},
    content: @Composable OsmAndroidScope.() -> Unit,
) {
    val context = LocalContext.current
    val mapView = remember {
        Configuration.getInstance().userAgentValue = context.packageName
        MapView(context).apply {
            setMultiTouchControls(true)
            controller.setZoom(cameraState.zoom)
            controller.setCenter(cameraState.geoPoint)
            cameraState.mapView = this
            overlayManagerState.overlayManager = overlayManager
            onFirstLoadListener()
        }
    }
    AndroidView(factory = { mapView }, modifier = modifier.clipToBounds(), onRelease = { it.onDetach() })
    OsmAndroidScope(mapView).content()
}

// One osmdroid Polyline overlay, kept on the map while this stays in composition.
@Composable
fun OsmAndroidScope.Polyline(geoPoints: List<GeoPoint>, color: Color, width: Float) {
    DisposableEffect(mapView, geoPoints, color, width) {
        val line = org.osmdroid.views.overlay.Polyline(mapView).apply {
            setPoints(geoPoints)
            outlinePaint.color = color.toArgb()
            outlinePaint.strokeWidth = width
        }
        mapView.overlayManager.add(line)
        mapView.invalidate()
        onDispose {
            mapView.overlayManager.remove(line)
            mapView.invalidate()
        }
    }
}
