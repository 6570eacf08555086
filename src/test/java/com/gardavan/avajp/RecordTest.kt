/*
 * Records a short track end to end. Location permissions are granted and the start button is
 * tapped. LocationService is then built from the recorded start intent and fed four simulated GPS
 * fixes. The recording is stopped with a long press and finished in the dialog. readTrackInfo then
 * gives the saved distance and climb, and the Save screen must show that distance.
 */
package com.gardavan.avajp

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import com.gardavan.avajp.location.LocationService
import com.gardavan.avajp.utils.distanceFormatter
import com.gardavan.avajp.utils.readTrackInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Recording a track: started from the Record screen, fed GPS fixes, finished, and shown by Save. */
class RecordTest : AppTest() {
    /**
     * Fix i lies 0.00025° of latitude north of the one before (about 27.8 m), 1 m higher and 10 s
     * later.
     */
    private fun fix(i: Int) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = 55.75 + i * 0.00025
        longitude = 37.62
        altitude = 150.0 + i
        accuracy = 5f
        speed = 3f
        // Wall-clock time and elapsedRealtimeNanos advance by the same 10 s per fix, so the two
        // clocks agree.
        time = 1_700_000_000_000L + i * 10_000L
        elapsedRealtimeNanos = i * 10_000_000_000L
    }

    @Test
    fun recordedTrackIsFinishedAndSaveShowsItsDistance() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        launch()
        rule.onNodeWithText(string(R.string.recording_start)).performClick()

        val started = shadowOf(app).nextStartedService
        assertEquals(LocationService::class.java.name, started.component?.className)
        // Robolectric only records the start, so the service is built from that intent and run
        // here.
        val service = Robolectric.buildService(LocationService::class.java, started).create().startCommand(0, 1)
        val locations = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        (0..3).forEach { locations.simulateLocation(fix(it)) }
        // The fixes are delivered on the main looper, which is drained before the screen is read.
        shadowOf(Looper.getMainLooper()).idle()
        // Each fix after the first climbs 1 m
        rule.onNodeWithText(string(R.string.climb) + ": 3 /", substring = true).assertExists()

        rule.onNodeWithText(string(R.string.recording_stop)).performTouchInput { longClick() }
        // The test built this service itself, so it also ends it after the stop.
        service.destroy()
        rule.onNode(hasText(string(R.string.button_finish)) and hasAnyAncestor(isDialog())).performClick()

        val distance = readTrackInfo(app).distance
        // Three steps of about 27.8 m give about 83 m, inside 75 to 90 m.
        assertTrue("three steps of about 28 m: $distance", distance in 75f..90f)
        // Altitudes of 150, 151, 152 and 153 m give a climb of 3.
        assertEquals(3, readTrackInfo(app).climb)
        // The screen shows the distance as distanceFormatter writes it, so the same call builds
        // the expected text.
        rule.waitUntil(5_000) { runCatching { rule.onNodeWithText(distanceFormatter(distance)).assertExists() }.isSuccess }
        rule.onNodeWithText(distanceFormatter(distance)).assertIsDisplayed()
        assertTrue(File(app.filesDir, "currentTrack.json").exists())
    }
}
