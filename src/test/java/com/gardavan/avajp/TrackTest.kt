/*
 * Tests the life of a locally stored track through the app's Compose UI under Robolectric: saving
 * and sending it, listing it on Profile, the item and Track screens, editing, deleting and
 * exporting. Most tests seed state with storeTrack, which writes the points file and the database
 * row directly. They then launch the app, open Profile and reach the track by a tap or its
 * long-press menu. Robolectric only records the service the UI starts to send a track, so
 * runSendService runs SendService by hand. Results are read back from the DAO, the files directory
 * and AvajpServer.store, and every wait goes through await, which idles the main looper while it
 * polls.
 */
package com.gardavan.avajp

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import com.gardavan.avajp.data.RecordModel
import com.gardavan.avajp.data.TrackItem
import com.gardavan.avajp.data.TrackPointData
import com.gardavan.avajp.repository.DataStoreManager
import com.gardavan.avajp.repository.SendService
import com.gardavan.avajp.server.AvajpServer
import com.gardavan.avajp.utils.Sports
import com.gardavan.avajp.utils.StorageUtil
import com.gardavan.avajp.utils.distanceFormatter
import com.gardavan.avajp.utils.saveGeoPoints
import com.gardavan.avajp.utils.saveTrack
import java.io.File
import java.util.TimeZone
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Local tracks: saved after recording and sent, listed on Profile, shown, edited, deleted and exported. */
class TrackTest : AppTest() {
    /**
     * Epoch seconds, the unit TrackPointData takes here. The database row and the points file name
     * use milliseconds, start * 1000L, as a Long because 1 700 000 000 000 would overflow an Int.
     */
    private val start = 1_700_000_000
    // Three fixes 20 s apart, about 56 m each: 111 m, climbing 5 m
    private val points = arrayListOf(arrayListOf(
        TrackPointData(55.75, 37.62, 150.0, start),
        TrackPointData(55.7505, 37.62, 152.0, start + 20),
        TrackPointData(55.751, 37.62, 155.0, start + 40)))
    /**
     * The app's own text for 111 m, used to find the track's figures on every screen that shows
     * them.
     */
    private val distance = distanceFormatter(111f)

    /** A track as Save leaves it: its points in <startTime>.json and its row in the database. */
    private fun storeTrack(title: String, at: Int = start, fixes: ArrayList<ArrayList<TrackPointData>> = points): Int = runBlocking {
        // The file is named by the same milliseconds as the row's startTime, which is the name the
        // send and delete checks look for.
        saveGeoPoints(app, fixes, "${at * 1000L}.json")
        // The row's figures are fixed whatever fixes holds: 111 m, 40 s, climb 5, sport 1. The id
        // insertTrack returns is narrowed to Int.
        app.dataBase.getDao().insertTrack(TrackItem(title = title, startTime = at * 1000L, endTime = (at + 40) * 1000L,
            moveTime = 40, distance = 111, climb = 5, sport = 1)).toInt()
    }

    /**
     * The first value the DAO's track flow emits, a snapshot of the table re-read on every call so
     * that await can poll it.
     */
    private fun tracks() = runBlocking { app.dataBase.getDao().getAllTracks().first() }

    /** Waits for a condition, running the main looper's tasks (coroutines resumed there, broadcasts) meanwhile. */
    private fun await(condition: () -> Boolean) = rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    /**
     * Fetches rather than asserts, so it returns false instead of failing while the text is
     * absent, and can be polled.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun openProfile() = rule.onNodeWithText(string(R.string.profile_screen)).performClick()

    /**
     * Opens a track's menu with a long press on its title and picks the item with that string
     * resource. The wait covers a list that is still loading.
     */
    private fun trackMenu(title: String, item: Int) {
        await { shown(title) }
        rule.onNodeWithText(title).performTouchInput { longClick() }
        rule.onNodeWithText(string(item)).performClick()
    }

    /**
     * Robolectric only records the intents the app starts services with. This waits for the next
     * one, takes it off the queue, checks that it names SendService, and runs that service's
     * onCreate and onStartCommand on the test thread with startId 1.
     */
    private fun runSendService() {
        await { shadowOf(app).peekNextStartedService() != null }
        val intent = shadowOf(app).nextStartedService
        assertEquals(SendService::class.java.name, intent.component?.className)
        Robolectric.buildService(SendService::class.java, intent).create().startCommand(0, 1)
    }

    @Test
    fun savedTrackIsSentAndListedAsSent() {
        val me = signUp()
        // autoDelete is switched off, so the sent track and its points file are expected to stay.
        // The item-screen test does not switch it off and expects both gone.
        runBlocking { DataStoreManager(app).saveSettings(me.copy(autoDelete = false)) }
        // A recording of the same three fixes, saved so that the launched app offers Finish for
        // it.
        saveTrack(app, RecordModel(111f, 40, points, 5, 0, 3f, start * 1000L, 1))
        launch()
        rule.onNodeWithText(string(R.string.button_finish)).performClick()
        // The dialog's Finish shares its text with the button just pressed, so it is told apart by
        // having a dialog ancestor.
        rule.onNode(hasText(string(R.string.button_finish)) and hasAnyAncestor(isDialog())).performClick()
        await { shown(distance) }

        // The save action is found as the clickable node beside the screen's title.
        rule.onNode(hasClickAction() and hasAnySibling(hasText(string(R.string.save_screen)))).performClick()
        runSendService()
        // activityId stays 0 until the send has stored the server's id. singleOrNull keeps the
        // wait from throwing while the table is empty.
        await { (tracks().singleOrNull()?.activityId ?: 0) > 0 }

        val activity = AvajpServer.store.activity(tracks().single().activityId)!!
        assertEquals(me.athleteId, activity.athleteId)
        // The server measures the points it was sent: two gaps of 0.0005° latitude, about 55.6 m
        // each, give 111 m, which is 0.11 km.
        assertEquals(0.11, activity.distance, 0.005)
        assertTrue(File(app.filesDir, "${start * 1000L}.json").exists())
        openProfile()
        rule.onNodeWithContentDescription("Synced").assertIsDisplayed()
    }

    @Test
    fun itemScreenShowsStoredTrackAndSendsIt() {
        val me = signUp()
        storeTrack("Evening run")
        launch()
        openProfile()
        await { shown("Evening run") }
        rule.onNodeWithText("Evening run").performClick()
        // The item screen has loaded once an editable field holds the title.
        await { rule.onAllNodes(hasSetTextAction() and hasText("Evening run")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText(distance).performScrollTo().assertIsDisplayed()
        // An edit stays while the screen recomposes: its delete dialog opened and cancelled
        rule.onNode(hasSetTextAction() and hasText("Evening run")).performTextReplacement("Evening race")
        // The top bar's icons share one content description, so they are picked by position: index
        // 0 sends and index 2 opens the delete dialog. Adding or moving an icon changes these
        // indexes.
        rule.onAllNodesWithContentDescription("Localized description")[2].performClick()
        rule.onNodeWithText(string(R.string.button_cancel)).performClick()
        rule.onNode(hasSetTextAction() and hasText("Evening race")).assertExists()

        // The first action of the top bar: send, for a track not sent yet
        rule.onAllNodesWithContentDescription("Localized description")[0].performClick()
        runSendService()
        await { tracks().isEmpty() }

        // The activity carries the stored title, not the unsaved edit Evening race.
        assertEquals(0.11, AvajpServer.store.activities.single { it.athleteId == me.athleteId && it.title == "Evening run" }.distance, 0.005)
        // The row and its points file are both removed here, because autoDelete was not switched
        // off.
        assertFalse(File(app.filesDir, "${start * 1000L}.json").exists())
        openProfile()
        rule.onNodeWithText("Evening run").assertDoesNotExist()
    }

    /**
     * Two tracks sent one after the other, the second with a photo the server refuses: each activity
     * gets its own points, the first one's auto-delete leaves the second's photos alone, the second
     * keeps its refused photo, and a restart of the sticky service (no intent) sends nothing.
     */
    @Test
    fun tracksSentTogetherKeepTheirOwnPointsAndRefusedPhotos() {
        val me = signUp()
        val first = storeTrack("Evening run")
        // The photo lies in the first track's photo folder and holds text, so the server's image
        // check refuses its upload.
        val photo = File(StorageUtil.photoPath(app, first)).apply { mkdirs() }.resolve("refused.jpg").apply { writeText("no picture") }
        // This track starts one hour later and has two fixes 20 s apart, about 56 m. Its row still
        // says 111 m and 40 s, so the 0.056 km check below shows the server measured the points it
        // was sent, not the row.
        storeTrack("Short walk", start + 3600, arrayListOf(arrayListOf(TrackPointData(55.75, 37.62, 150.0, start + 3600),
            TrackPointData(55.7505, 37.62, 152.0, start + 3620))))
        launch()
        // Each send is started from its track's item screen, Short walk first. The service does
        // not run until both are queued.
        for (title in listOf("Short walk", "Evening run")) {
            openProfile()
            await { shown(title) }
            rule.onNodeWithText(title).performClick()
            await { rule.onAllNodes(hasSetTextAction() and hasText(title)).fetchSemanticsNodes().isNotEmpty() }
            rule.onAllNodesWithContentDescription("Localized description")[0].performClick()
        }
        // Both start intents are collected before the service runs, so they reach one instance
        // back to back.
        val intents = List(2) { await { shadowOf(app).peekNextStartedService() != null }; shadowOf(app).nextStartedService }
        val service = Robolectric.buildService(SendService::class.java, intents[0]).create().startCommand(0, 1)
        // withIntent hands the second intent to the same instance, with startId 2.
        service.withIntent(intents[1]).startCommand(0, 2)
        // A null intent is how the system restarts a sticky service. It must send nothing, which
        // the count of two activities below checks.
        service.get().onStartCommand(null, 0, 3)

        // Short walk, sent first, is gone. Evening run remains with its activity id, beside its
        // refused photo.
        await { tracks().singleOrNull()?.let { it.title == "Evening run" && it.activityId > 0 } == true }
        val sent = AvajpServer.store.activities.filter { it.athleteId == me.athleteId }.associateBy { it.title }
        assertEquals(2, sent.size)
        assertEquals(0.11, sent.getValue("Evening run").distance, 0.005)
        assertEquals(0.056, sent.getValue("Short walk").distance, 0.005)
        assertTrue(photo.exists())
    }

    @Test
    fun editedTrackIsSavedAndItsMapOpens() {
        val id = storeTrack("Morning ride")
        launch()
        openProfile()
        trackMenu("Morning ride", R.string.button_edit)

        rule.onNodeWithText("Morning ride").performTextReplacement("Hill ride")
        // storeTrack saved sport 1. Its title opens the sport choice, where sport 2 is picked.
        rule.onNodeWithText(Sports.getSportTitle(app, 1)).performClick()
        rule.onNodeWithText(Sports.getSportTitle(app, 2)).performClick()
        rule.onNodeWithText(string(R.string.button_save_edit)).performClick()

        await { tracks().single().title == "Hill ride" }
        assertEquals(2, tracks().single { it.id == id }.sport)
        await { ShadowToast.getTextOfLatestToast() == string(R.string.text_saved) }
        // The Track screen: the map of the stored points and its sheet with the track's figures
        await { shown(distance) }
        rule.onNodeWithText(distance).assertIsDisplayed()
        rule.onNodeWithText(Sports.getSportTitle(app, 2)).assertIsDisplayed()
    }

    @Test
    fun trackIsDeletedFromProfileMenu() {
        storeTrack("Short walk")
        launch()
        openProfile()
        trackMenu("Short walk", R.string.button_delete)
        rule.onNodeWithText(string(R.string.button_ok)).performClick()

        await { !shown("Short walk") }
        assertTrue(tracks().isEmpty())
        assertFalse(File(app.filesDir, "${start * 1000L}.json").exists())
    }

    @Test
    fun trackIsExportedAsGpxAndTcxAndShared() {
        // Times are written in UTC whatever the device's zone: 1 700 000 000 s is 2023-11-14 22:13:20 UTC
        val zone = TimeZone.getDefault()
        // Tokyo is UTC+9. A writer using the local zone would print 07:13:20 of the next day
        // instead of 22:13:20, and the check would fail.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"))
        // The default zone is JVM-wide, so it is restored even when an assertion fails, which
        // keeps it from leaking into later tests.
        try { exportTrack() } finally { TimeZone.setDefault(zone) }
    }

    private fun exportTrack() {
        storeTrack("Long ski")
        // The scenario gives access to the activity, whose shadow records the share intent.
        val scenario = launch()
        openProfile()
        // The menu is opened again for each format.
        for ((button, ext) in listOf(R.string.button_export_gpx to "gpx", R.string.button_export_tcx to "tcx")) {
            trackMenu("Long ski", R.string.button_export_select)
            rule.onNodeWithText(string(button)).performClick()

            // Both formats are written under export/gpx and named by the start in milliseconds.
            val file = File(app.filesDir, "export/gpx/${start * 1000L}.$ext")
            // 55.7505 is the middle fix's latitude, and 22:13:20 is the first fix's time in UTC,
            // so the points themselves were written.
            assertTrue(file.readText().contains("55.7505"))
            assertTrue(file.readText().contains("2023-11-14T22:13:20"))
            var chooser: Intent? = null
            // The export started a chooser wrapping a send intent. nextStartedActivity takes it
            // off the activity's record.
            scenario.onActivity { chooser = shadowOf(it).nextStartedActivity }
            assertEquals(Intent.ACTION_CHOOSER, chooser!!.action)
            val stream = chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
                .getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
            // The file is shared as a content URI of the app's provider. Reading it back must give
            // the file's text, so the URI points at this very export.
            assertEquals("com.gardavan.avajp.provider", stream.authority)
            assertEquals(file.readText(), app.contentResolver.openInputStream(stream)!!.reader().readText())
        }
    }
}
