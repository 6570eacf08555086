/*
 * Exercises activities that are added without a recording: a GPX file imported, a manual entry
 * typed in, and a server activity's map with its splits. Each test signs up, seeds the in-process
 * AvajpServer over HTTP where needed, launches MainActivity and goes through Profile's add dialog
 * to reach the import or manual form. On submit the form starts ImportService. Robolectric only
 * records that start, so runImportService builds the service from the recorded intent and runs it.
 * The outcome is then checked on screen and in AvajpServer.store. waitFor and waitForToast drain
 * the main looper while they poll, because broadcasts and coroutines resumed there would otherwise
 * never run.
 */
package com.gardavan.avajp

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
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
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ActivityScenario
import com.gardavan.avajp.data.SettingsData
import com.gardavan.avajp.repository.DataStoreManager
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
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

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
        // Running the queued main-looper tasks lets the service's broadcasts and resumed
        // coroutines reach the composition before the nodes are checked.
        shadowOf(Looper.getMainLooper()).idle()
        // fetchSemanticsNodes returns an empty list rather than throwing when nothing matches, so
        // the condition simply turns true at the first match; waitUntil throws after 10 s.
        rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
    }

    /** Profile's add button and one of the dialog's choices. */
    private fun add(choice: Int) {
        rule.onNodeWithText(string(R.string.profile_screen)).performClick()
        // The add button is waited for rather than tapped at once, since it may not be composed
        // right after the tab switch.
        waitFor(hasContentDescription(string(R.string.button_add)))
        rule.onNodeWithContentDescription(string(R.string.button_add)).performClick()
        // choice is a string resource id, the label of the dialog option to take.
        rule.onNodeWithText(string(choice)).performClick()
    }

    /** The check button at the end of the screen's top bar. */
    private fun submit(screenTitle: Int) =
        rule.onAllNodes(hasClickAction() and hasAnySibling(hasText(string(screenTitle)))).onLast().performClick()

    /** A default sport kept from an earlier recording (run), and a bike of the athlete's; returns the bike's id. */
    private fun runnerWithABike(me: SettingsData) = runBlocking {
        // With run kept as the default sport, both forms open on run, which the tests then change
        // to bike by tapping the run label and then the bike one.
        DataStoreManager(app).saveSettings(me.copy(defaultSport = 1))
        // The bike is created over HTTP so that the form's equipment list can offer it; body()!!
        // fails the test at once if the answer has no body.
        RetrofitHelper.authService.setEquipment(me.token, null, "Red bike", "", 2, 9).body()!!.equipment_id
    }

    /** Waits for a toast, running the main looper meanwhile. */
    private fun waitForToast(text: Int) = rule.waitUntil(10_000) { rule.waitForIdle(); ShadowToast.getTextOfLatestToast() == string(text) }

    /** The next picker started answers with the file. */
    private fun pick(scenario: ActivityScenario<MainActivity>, picked: File) = scenario.onActivity {
        // Taking the recorded start, rather than peeking, removes it, so the next pick answers the
        // next picker launched.
        val picker = shadowOf(it).nextStartedActivityForResult
        // The picker is answered as a successful document pick whose data is a file Uri.
        shadowOf(it).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
    }

    /** A picture picked in the form's photo zone. */
    private fun addPhoto(scenario: ActivityScenario<MainActivity>) {
        // The photo zone lies below the visible part of the form, so it is scrolled to before the
        // tap.
        rule.onNodeWithText(string(R.string.text_add_photo)).performScrollTo().performClick()
        pick(scenario, File(app.cacheDir, "view.png").apply {
            // An 8×8 bitmap written as PNG gives a small, valid image for the picker's answer.
            outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        })
    }

    private fun runImportService() {
        // The form starts the service asynchronously. Peeking waits for that start and leaves it
        // recorded, so the next line can take it.
        rule.waitUntil(5_000) { shadowOf(app).peekNextStartedService() != null }
        val intent = shadowOf(app).nextStartedService
        // The recorded intent must name ImportService explicitly; otherwise the service built next
        // would not be the one the form asked for.
        assertEquals(ImportService::class.java.name, intent.component?.className)
        // The service is built with the form's own intent and its extras, then onStartCommand runs
        // with flags 0 and start id 1.
        Robolectric.buildService(ImportService::class.java, intent).create().startCommand(0, 1)
    }

    @Test
    fun importedGpxBecomesAnActivityAndOpens() {
        val me = signUp()
        val bike = runnerWithABike(me)
        // The track goes to the cache directory, so the picker can answer with a plain file Uri.
        val file = File(app.cacheDir, "lake.gpx").apply { writeText(gpx) }
        // This file holds no track. It is picked first so that the form's refusal can be tested
        // before the real import.
        val notes = File(app.cacheDir, "notes.txt").apply { writeText("Lake ride, Sunday morning") }
        val scenario = launch()
        add(R.string.button_import_file)

        // A file that is no track is refused; the bike, its equipment, the visibility and the photo chosen stay
        rule.onNodeWithText(string(R.string.import_file)).performClick()
        // Peeking checks that the picker is a document opener and leaves the start in place for
        // pick to answer.
        scenario.onActivity { assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(it).peekNextStartedActivityForResult().intent.action) }
        pick(scenario, notes)
        rule.onNode(hasSetTextAction() and hasText(string(R.string.title))).performTextInput("Lake ride")
        rule.onNodeWithText(string(R.string.sport_run)).performClick()
        rule.onNodeWithText(string(R.string.sport_bike)).performClick()
        rule.onNodeWithText(string(R.string.access_all)).performClick()
        rule.onNodeWithText(string(R.string.access_private)).performClick()
        rule.onNodeWithText(string(R.string.equipment_no_selected)).performClick()
        // The equipment list fills from the server, so the bike's row is waited for.
        waitFor(hasText("Red bike"))
        rule.onNodeWithText("Red bike").performClick()
        addPhoto(scenario)
        submit(R.string.import_title)
        // The refusal shows as a toast; the asserts that follow check that the form kept the sport
        // and bike chosen before it.
        waitForToast(R.string.error_unsupported_file)
        rule.onNodeWithText(string(R.string.sport_bike)).assertExists()
        rule.onNodeWithText("Red bike").assertExists()

        // Tapping the chosen file's name opens the picker again, so a second file can replace the
        // refused one.
        rule.onNodeWithText("notes.txt").performScrollTo().performSemanticsAction(SemanticsActions.OnClick) // scrolled to, it is under the top bar
        pick(scenario, file)
        // The form shows the new file's name once it has accepted it.
        rule.onNodeWithText("lake.gpx").assertIsDisplayed()
        submit(R.string.import_title)
        runImportService()

        // The activity screen's title shows that the import finished and navigation followed.
        waitFor(hasText(string(R.string.title_activity)))
        // The activity's own title, not the form's field, which stays composed while the screens cross-fade
        waitFor(hasText("Lake ride") and !hasSetTextAction())
        rule.onNode(hasText("Lake ride") and !hasSetTextAction()).assertIsDisplayed()
        // The store keeps every test's data for the whole run, so the activity is found by this
        // athlete's id; single also fails if the import made none or more than one.
        val activity = AvajpServer.store.activities.single { it.athleteId == me.athleteId }
        assertEquals("Lake ride", activity.title)
        // Four steps of 0.0045° latitude, about 500 m each, give about 2.0 km. Four gaps of 150 s
        // give 600 s.
        assertEquals(2.0, activity.distance, 0.01)
        assertEquals(600, activity.time)
        // The sport, visibility and bike chosen before the refused file are the ones that reach
        // the server.
        assertEquals(listOf(2, 2, bike), listOf(activity.sport, activity.access, activity.equipmentId))
        // The photo is sent after the activity is created, so the test polls for it, for up to 20
        // s.
        rule.waitUntil(20_000) { AvajpServer.store.photos.any { it.activityId == activity.id } }

        // A restart of the sticky service (no intent) does not send the last import again
        shadowOf(app).clearBroadcastIntents()
        // A null intent is what a restarted sticky service receives; the service is built without
        // one, and start id 2 follows the first start.
        Robolectric.buildService(ImportService::class.java).create().get().onStartCommand(null, 0, 2)
        assertTrue(shadowOf(app).broadcastIntents.none { it.action == ImportService.IMPORT_MODEL_INTENT })
    }

    @Test
    fun manualEntryBecomesAnActivityWithItsFigures() {
        val me = signUp()
        val bike = runnerWithABike(me)
        val scenario = launch()
        add(R.string.button_manual_add)

        // An empty entry is not sent
        rule.onNode(hasSetTextAction() and hasText(string(R.string.distance))).performTextReplacement("")
        submit(R.string.manual_add)
        // Letting Compose settle gives submit's handling time to run before the test checks that
        // no service was started.
        rule.waitForIdle()
        assertNull(shadowOf(app).peekNextStartedService())

        rule.onNode(hasSetTextAction() and hasText(string(R.string.title))).performTextInput("Park ride")
        // performTextReplacement overwrites the field's preset value, whereas performTextInput
        // would add to it.
        rule.onNode(hasSetTextAction() and hasText(string(R.string.distance))).performTextReplacement("12.4")
        rule.onNode(hasSetTextAction() and hasText(string(R.string.climb))).performTextReplacement("140")
        rule.onNodeWithText(string(R.string.sport_run)).performClick()
        rule.onNodeWithText(string(R.string.sport_bike)).performClick()
        rule.onNodeWithText(string(R.string.equipment_no_selected)).performClick()
        waitFor(hasText("Red bike"))
        rule.onNodeWithText("Red bike").performClick()
        addPhoto(scenario)
        // The duration's minutes wheel turned on by two rows and a half, held, let go: 1 min becomes 3
        rule.onNodeWithText("60").performScrollTo().performClick()
        rule.mainClock.autoAdvance = false // the wheels never let Compose go idle
        // Half a second of frame time lets the dialog open and compose before the drag.
        rule.mainClock.advanceTimeBy(500)
        // Index 1 takes the second scrollable node inside the dialog, which is the minutes wheel.
        rule.onAllNodes(hasScrollAction() and hasAnyAncestor(isDialog()))[1].performTouchInput {
            down(center)
            // A negative y moves the content up. ITEM_HEIGHT is converted from dp to pixels, so
            // 2.5 stays two and a half rows at any screen density.
            moveBy(Offset(0f, -ITEM_HEIGHT.dp.toPx() * 2.5f))
            // Holding for a second before release leaves no fling velocity, so the wheel only
            // settles onto a row.
            advanceEventTime(1_000)
            up()
        }
        // The manual clock has to pass the settle animation's time, or the wheel would stay
        // between rows.
        rule.mainClock.advanceTimeBy(3_000)
        rule.onNodeWithText("Valider").performClick()
        rule.mainClock.advanceTimeBy(1_000)
        // Automatic advance is restored before the next waits, since they depend on the clock
        // moving.
        rule.mainClock.autoAdvance = true
        // Three minutes show as 180 seconds.
        rule.onNodeWithText("180").assertExists()
        submit(R.string.manual_add)

        // The server already has a ride of 12.4 km at that start: the form stays as it was, and with 12.5 km it is sent
        rule.waitUntil(5_000) { shadowOf(app).peekNextStartedService() != null }
        // The start is peeked, not taken, so runImportService can still start the service. Its
        // startDate extra gives the exact start the form sends.
        val start = shadowOf(app).peekNextStartedService().getStringExtra("startDate")!!
        // A 12.4 km ride is created directly with that same start, so the manual entry sent next
        // clashes with it.
        runBlocking { RetrofitHelper.authService.addManual(me.token, "Same ride", "", 0, 0, 1, 0, 12.4f, 180, start) }
        runImportService()
        // The clash comes back as a toast; the form keeps its sport and bike so that the entry can
        // be corrected in place.
        waitForToast(R.string.error_activity_exist)
        rule.onNodeWithText(string(R.string.sport_bike)).assertExists()
        rule.onNodeWithText("Red bike").assertExists()
        // A distance of 12.5 km no longer matches the ride already stored, so the same entry is
        // accepted on its second sending.
        rule.onNode(hasSetTextAction() and hasText(string(R.string.distance))).performTextReplacement("12.5")
        submit(R.string.manual_add)
        runImportService()

        waitFor(hasText(string(R.string.title_activity)))
        waitFor(hasText("Park ride") and !hasSetTextAction())
        rule.onNode(hasText("Park ride") and !hasSetTextAction()).assertIsDisplayed()
        // "Same ride" belongs to this athlete too, so the title picks the entry from the form.
        val activity = AvajpServer.store.activities.single { it.athleteId == me.athleteId && it.title == "Park ride" }
        assertEquals(12.5, activity.distance, 0.001)
        assertEquals(140, activity.climb)
        assertEquals(2, activity.sport)
        assertEquals(bike, activity.equipmentId)
        assertEquals(180, activity.time)
        // dateStart is in epoch seconds; the form's start is taken near the time of the test, so
        // 120 s of slack covers the run.
        assertEquals(System.currentTimeMillis() / 1000.0, activity.dateStart.toDouble(), 120.0)
        rule.waitUntil(20_000) { AvajpServer.store.photos.any { it.activityId == activity.id } }
    }

    @Test
    fun mapOfAnActivityShowsItsSplits() {
        val me = signUp()
        // Two parts an hour apart, each of two 1 km splits
        val twoParts = gpx.replace("</trkseg>", "</trkseg><trkseg>" + gpx.substringAfter("<trkseg>").substringBefore("</trkseg>").replace("T10:", "T11:") + "</trkseg>")
        runBlocking {
            // The track is sent as the multipart part "track", typed as GPX.
            val part = MultipartBody.Part.createFormData("track", "t.gpx", twoParts.toRequestBody("application/gpx+xml".toMediaType()))
            RetrofitHelper.authService.sendActivity(me.token, "Hill loop", "About Hill loop", 0, 0, 2, part)
        }
        launch()
        rule.onNodeWithText(string(R.string.screen_main)).performClick()
        waitFor(hasScrollToIndexAction())
        // performScrollToNode throws while the list does not yet hold the activity, so it is
        // retried until the feed has loaded it.
        rule.waitUntil(10_000) { runCatching { rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Hill loop")) }.isSuccess }
        // The comments icon in the activity's own row opens that activity, rather than the first
        // one listed.
        rule.onNode(hasContentDescription("comments") and hasParent(hasAnyChild(hasText("Hill loop")))).performScrollTo().performClick()
        waitFor(hasText(string(R.string.title_activity)))
        // The map is a picture: it takes the tap once it has loaded and has a height
        val map = rule.onNodeWithContentDescription("map")
        waitLoaded(map, 10_000)
        map.performScrollTo().performClick()

        // Once the track is drawn, the information button opens the sheet of elevations and splits
        waitFor(hasContentDescription(string(R.string.information)))
        rule.onNodeWithContentDescription(string(R.string.information)).performClick()
        waitFor(hasText(string(R.string.text_circles_detail)))
        rule.onNodeWithText(string(R.string.text_elevations)).assertIsDisplayed()
        // Each segment holds two 1 km splits at 12 km/h, that is 05:00 each, so both parts
        // together show four of them.
        assertEquals(4, rule.onAllNodes(hasText("05:00")).fetchSemanticsNodes().size)
    }
}
