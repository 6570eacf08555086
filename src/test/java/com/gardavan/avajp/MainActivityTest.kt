/*
 * Checks that the app starts on the Record screen and that the bottom bar moves between main,
 * profile and Record, then saves a PNG of the first screen. saveScreen asks PixelCopy for the
 * window's pixels. PixelCopy answers through a callback posted to the main looper, so that looper
 * is idled before the result is read.
 */
package com.gardavan.avajp

import android.app.Activity
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The program's start: MainActivity, the launcher, shows the Record screen; the bottom bar reaches main and profile. */
class MainActivityTest : AppTest() {
    @Test
    fun startsOnRecordAndBottomBarReachesMainAndProfile() {
        val scenario = launch()
        rule.onNodeWithText(string(R.string.recording_start)).assertIsDisplayed()
        // The path is printed so that the saved picture can be found after the run.
        scenario.onActivity { println("screenshot: " + it.saveScreen("start").absolutePath) }

        rule.onNodeWithText(string(R.string.screen_main)).performClick()
        // Leaving Record must remove its start button from the composition.
        rule.onNodeWithText(string(R.string.recording_start)).assertDoesNotExist()
        rule.onNodeWithText(string(R.string.profile_screen)).performClick()
        // With no one signed in, the profile shows the login button.
        rule.onNodeWithText(string(R.string.button_login)).assertIsDisplayed()
        rule.onNodeWithText(string(R.string.record_screen)).performClick()
        rule.onNodeWithText(string(R.string.recording_start)).assertIsDisplayed()
    }
}

/** PixelCopy of the window (Robolectric 4.18 cannot captureToImage on SDK 35), saved as a PNG. */
fun Activity.saveScreen(name: String): File {
    val view = window.decorView
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    // The value -1 is no PixelCopy result, so the check below fails if the callback never ran.
    var result = -1
    PixelCopy.request(window, bitmap, { result = it }, Handler(Looper.getMainLooper()))
    // Idling the main looper runs the posted callback, which sets result.
    shadowOf(Looper.getMainLooper()).idle()
    check(result == PixelCopy.SUCCESS) { "PixelCopy failed: $result" }
    // The relative path is resolved against the working directory of the test run.
    val out = File("target/screenshots/$name.png").absoluteFile
    out.parentFile.mkdirs()
    out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return out
}
