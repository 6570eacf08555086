package com.gardavan.avajp

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.dp
import com.gardavan.avajp.utils.ITEM_HEIGHT
import com.gardavan.avajp.repository.ImportService
import com.gardavan.avajp.repository.RetrofitHelper
import com.gardavan.avajp.server.AvajpServer
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Activities added without recording: an imported GPX file, a manual entry; and the map of a server activity. */
class ImportTest : AppTest() {
    // Five points 500 m apart northwards, 150 s apart: 2 km at 12 km/h, two 1 km splits of 05:00
    private val gpx = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><gpx version=\"1.1\"><trk><trkseg>" +
        (0..4).joinToString("") {
            "<trkpt lat=\"${55.75 + it * 0.0045}\" lon=\"37.62\"><ele>${100 + it * 10}</ele>" +
                "<time>2025-05-01T10:${"%02d".format(it * 150 / 60)}:${"%02d".format(it * 150 % 60)}Z</time></trkpt>"
        } + "</trkseg></trk></gpx>"

    /** Waits for a node, running the main looper's tasks (broadcasts, coroutines resumed there) meanwhile. */
    private fun waitFor(matcher: SemanticsMatcher) = rule.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idle()
        rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
    }

    /** Profile's add button and one of the dialog's choices. */
    private fun add(choice: Int) {
        rule.onNodeWithText(string(R.string.profile_screen)).performClick()
        waitFor(hasContentDescription(string(R.string.button_add)))
        rule.onNodeWithContentDescription(string(R.string.button_add)).performClick()
        rule.onNodeWithText(string(choice)).performClick()
    }

    /** The check button at the end of the screen's top bar. */
    private fun submit(screenTitle: Int) =
        rule.onAllNodes(hasClickAction() and hasAnySibling(hasText(string(screenTitle)))).onLast().performClick()

    private fun runImportService() {
        rule.waitUntil(5_000) { shadowOf(app).peekNextStartedService() != null }
        val intent = shadowOf(app).nextStartedService
        assertEquals(ImportService::class.java.name, intent.component?.className)
        Robolectric.buildService(ImportService::class.java, intent).create().startCommand(0, 1)
    }

    @Test
    fun importedGpxBecomesAnActivityAndOpens() {
        val me = signUp()
        val file = File(app.cacheDir, "lake.gpx").apply { writeText(gpx) }
        val scenario = launch()
        add(R.string.button_import_file)

        rule.onNodeWithText(string(R.string.import_file)).performClick()
        scenario.onActivity {
            val picker = shadowOf(it).nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
            shadowOf(it).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        rule.onNodeWithText("lake.gpx").assertIsDisplayed()
        rule.onNode(hasSetTextAction() and hasText(string(R.string.title))).performTextInput("Lake ride")
        submit(R.string.import_title)
        runImportService()

        waitFor(hasText(string(R.string.title_activity)))
        rule.onNodeWithText("Lake ride").assertIsDisplayed()
        val activity = AvajpServer.store.activities.single { it.athleteId == me.athleteId }
        assertEquals("Lake ride", activity.title)
        assertEquals(2.0, activity.distance, 0.01)
        assertEquals(600, activity.time)
    }

    @Test
    fun manualEntryBecomesAnActivityWithItsFigures() {
        val me = signUp()
        launch()
        add(R.string.button_manual_add)

        // An empty entry is not sent
        rule.onNode(hasSetTextAction() and hasText(string(R.string.distance))).performTextReplacement("")
        submit(R.string.manual_add)
        rule.waitForIdle()
        assertNull(shadowOf(app).peekNextStartedService())

        rule.onNode(hasSetTextAction() and hasText(string(R.string.title))).performTextInput("Park ride")
        rule.onNode(hasSetTextAction() and hasText(string(R.string.distance))).performTextReplacement("12.5")
        rule.onNode(hasSetTextAction() and hasText(string(R.string.climb))).performTextReplacement("140")
        rule.onNodeWithText(string(R.string.sport_run)).performClick()
        rule.onNodeWithText(string(R.string.sport_bike)).performClick()
        // The duration's minutes wheel turned on by two rows and a half, held, let go: 1 min becomes 3
        rule.onNodeWithText("60").performScrollTo().performClick()
        rule.mainClock.autoAdvance = false // the wheels never let Compose go idle
        rule.mainClock.advanceTimeBy(500)
        rule.onAllNodes(hasScrollAction() and hasAnyAncestor(isDialog()))[1].performTouchInput {
            down(center)
            moveBy(Offset(0f, -ITEM_HEIGHT.dp.toPx() * 2.5f))
            advanceEventTime(1_000)
            up()
        }
        rule.mainClock.advanceTimeBy(3_000)
        rule.onNodeWithText("Valider").performClick()
        rule.mainClock.advanceTimeBy(1_000)
        rule.mainClock.autoAdvance = true
        rule.onNodeWithText("180").assertExists()
        submit(R.string.manual_add)
        runImportService()

        waitFor(hasText(string(R.string.title_activity)))
        rule.onNodeWithText("Park ride").assertIsDisplayed()
        val activity = AvajpServer.store.activities.single { it.athleteId == me.athleteId }
        assertEquals(12.5, activity.distance, 0.001)
        assertEquals(140, activity.climb)
        assertEquals(2, activity.sport)
        assertEquals(180, activity.time)
        assertEquals(System.currentTimeMillis() / 1000.0, activity.dateStart.toDouble(), 120.0)
    }

    @Test
    fun mapOfAnActivityShowsItsSplits() {
        val me = signUp()
        // Two parts an hour apart, each of two 1 km splits
        val twoParts = gpx.replace("</trkseg>", "</trkseg><trkseg>" + gpx.substringAfter("<trkseg>").substringBefore("</trkseg>").replace("T10:", "T11:") + "</trkseg>")
        runBlocking {
            val part = MultipartBody.Part.createFormData("track", "t.gpx", twoParts.toRequestBody("application/gpx+xml".toMediaType()))
            RetrofitHelper.authService.sendActivity(me.token, "Hill loop", "About Hill loop", 0, 0, 2, part)
        }
        launch()
        rule.onNodeWithText(string(R.string.screen_main)).performClick()
        waitFor(hasScrollToIndexAction())
        rule.waitUntil(10_000) { runCatching { rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Hill loop")) }.isSuccess }
        rule.onNode(hasContentDescription("comments") and hasParent(hasAnyChild(hasText("Hill loop")))).performScrollTo().performClick()
        waitFor(hasText(string(R.string.title_activity)))
        rule.onNodeWithContentDescription("map").performScrollTo().performClick()

        // Once the track is drawn, the information button opens the sheet of elevations and splits
        waitFor(hasContentDescription(string(R.string.information)))
        rule.onNodeWithContentDescription(string(R.string.information)).performClick()
        waitFor(hasText(string(R.string.text_circles_detail)))
        rule.onNodeWithText(string(R.string.text_elevations)).assertIsDisplayed()
        assertEquals(4, rule.onAllNodes(hasText("05:00")).fetchSemanticsNodes().size)
    }
}
