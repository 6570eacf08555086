package com.gardavan.avajp

import android.app.Activity
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The program's start: MainActivity, the launcher, under Robolectric; saves what the screen shows. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsAndShowsFirstScreen() {
        rule.onNodeWithText("Avajp").assertIsDisplayed()
        rule.waitForIdle()
        println("screenshot: " + rule.activity.saveScreen("start").absolutePath)
    }
}

/** PixelCopy of the window (Robolectric 4.18 cannot captureToImage on SDK 35), saved as a PNG. */
fun Activity.saveScreen(name: String): File {
    val view = window.decorView
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    var result = -1
    PixelCopy.request(window, bitmap, { result = it }, Handler(Looper.getMainLooper()))
    shadowOf(Looper.getMainLooper()).idle()
    check(result == PixelCopy.SUCCESS) { "PixelCopy failed: $result" }
    val out = File("target/screenshots/$name.png").absoluteFile
    out.parentFile.mkdirs()
    out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return out
}
