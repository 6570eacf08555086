/*
 * Exercises the shared screens end to end. Data is seeded through RetrofitHelper.authService or
 * read from AvajpServer.store, the athlete is signed in, and the app is started and navigated.
 * Each test waits for the drawn result, then checks the store again. runAlong builds GPS tracks
 * that follow a seeded segment, and those runs feed the statistics, awards and segment
 * achievements tested here.
 */
package com.gardavan.avajp

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import com.gardavan.avajp.data.SettingsData
import com.gardavan.avajp.repository.RetrofitHelper
import com.gardavan.avajp.server.AvajpServer
import com.gardavan.avajp.server.Segment
import com.gardavan.avajp.server.Store
import com.gardavan.avajp.utils.Sports
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.osmdroid.views.MapView
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The shared parts of the app: challenges, segments, statistics and awards, equipment. */
class CommunityTest : PeopleTest() {
    /** Uploads a run of the athlete along a seeded segment's points, taking `seconds`; returns its activity id. */
    private fun runAlong(s: SettingsData, segment: Segment, seconds: Long): Int = runBlocking {
        // Start time in epoch seconds, set so the whole run ends about ten seconds before now
        // rather than in the future.
        val t0 = System.currentTimeMillis() / 1000 - seconds - 10
        // Integer split of the duration over the gaps between points, so it needs at least two
        // points. With 600 s and five points each step is 150 s, giving times t0, t0+150 … t0+600.
        val step = seconds / (segment.points.size - 1)
        // Each point's first three values become lat, lon and ele; joinToString wraps the points
        // in one list inside an outer list.
        val json = segment.points.mapIndexed { i, p -> """{"lat":${p[0]},"lon":${p[1]},"ele":${p[2]},"time":${t0 + i * step}}""" }
            .joinToString(",", "[[", "]]")
        val track = MultipartBody.Part.createFormData("track", "track.json", json.toRequestBody())
        // Uploaded as the multipart file track, with the segment's own sport, and the new activity
        // id is returned.
        RetrofitHelper.authService.sendActivity(s.token, "Hill run", "", 0, 0, segment.sport, track).body()!!.activity_id
    }

    /** Profile → own athlete screen. */
    private fun openOwnAthlete() {
        rule.onNodeWithText(string(R.string.profile_screen)).performClick()
        rule.onNodeWithContentDescription(string(R.string.button_explore_athlete)).performClick()
    }

    @Test
    fun challengesAreListedAndJoinedAndShowTheirProgress() {
        val me = athlete(unique("Chal"))
        val seeded = AvajpServer.store.challenges
        val tenRides = seeded.first { it.parameter == 0 }
        val tenHours = seeded.first { it.parameter == 2 }
        runBlocking {
            // One ride of 1.5 h done before joining: 1 of 10 rides, 90 of 600 minutes
            RetrofitHelper.authService.addManual(me.token, "Ride", "", 0, 0, 2, 0, 5.0f, 5400, Store.date(Store.now() - 3600))
            // Only the ten-hours challenge is joined here; the ten-rides one is joined on screen
            // below.
            RetrofitHelper.authService.joinChallenge(me.token, tenHours.id)
        }
        signIn(me)
        val scenario = launch()
        rule.onNodeWithText(string(R.string.screen_main)).performClick()
        rule.onNodeWithText(string(R.string.tab_challenges)).performClick()
        waitForText(seeded.first().name)
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(seeded.last().name))
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(tenRides.name))
        rule.onNodeWithText(tenRides.name).performClick()

        waitForText(string(R.string.challenge_join))
        rule.onNodeWithText(string(R.string.challenge_join)).performClick()
        waitForText(string(R.string.challenge_refuse))
        // Membership is checked in the store as soon as the refuse button appears.
        assertTrue(AvajpServer.store.challengeMembers.contains(tenRides.id to me.athleteId))
        waitForText("10.0% (1  / 10 )")

        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithText(string(R.string.tab_challenges)).performClick()
        waitForText(tenRides.name)
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(tenHours.name))
        rule.onNodeWithText(tenHours.name).performClick()
        val min = string(R.string.point_minut)
        waitForText("15.0% (90 $min / 600 $min)")

        // The session ends meanwhile: a pull shows the error and its retry, with no spinner left running
        synchronized(AvajpServer.store) { AvajpServer.store.sessions.remove(me.token) }
        // A swipe down starting at the list's centre triggers the pull refresh.
        rule.onNode(hasScrollAction()).performTouchInput { swipeDown(startY = centerY) }
        waitForText(string(R.string.retry_button))
        // After the failed refresh no indeterminate indicator may remain.
        rule.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).assertCountEquals(0)
    }

    @Test
    fun ownStatisticsAwardsAndAchievementsComeFromStoredActivities() {
        val me = athlete(unique("Stat"))
        val segment = AvajpServer.store.segments.first()
        val activityId = runAlong(me, segment, 36_000)
        // A ten-hours challenge with sport 0 and a value no larger than the run's 36 000 s, so the
        // single run reaches it and it is listed under awards.
        val tenHours = AvajpServer.store.challenges.first { it.parameter == 2 && it.value <= 36_000 && it.sport == 0 }
        runBlocking { RetrofitHelper.authService.joinChallenge(me.token, tenHours.id) }
        signIn(me)
        start()
        openOwnAthlete()

        // The screens show the distance as Float.toString, so the stored value is formatted the
        // same way to match.
        val distance = AvajpServer.store.activity(activityId)!!.distance.toFloat().toString()
        rule.waitUntil(5_000) { rule.onAllNodesWithText(distance).fetchSemanticsNodes().size >= 3 } // year, total, longest
        // 2020 picked among three years of rides stays picked back among the two years of runs
        listOf(Triple(1, 2020, 1f), Triple(2, 2020, 2f), Triple(2, 2021, 3f)).forEach { (sport, y, km) ->
            runBlocking { RetrofitHelper.authService.addManual(me.token, "Old", "", 0, 0, sport, 0, km, 600, "$y-05-01 10:00:00") }
        }
        // Opens the selector showing label, taps the last node with the item text (the menu
        // entry), then waits for the figure.
        fun pick(label: String, item: String, shown: String) {
            rule.onNodeWithText(label).performClick()
            rule.onAllNodesWithText(item).onLast().performClick()
            waitForText(shown)
        }
        // Trace: switching to sport 2 totals 2 + 3 = 5.0; picking 2020 leaves its 2.0; switching
        // to sport 1 keeps 2020 and shows its 1.0.
        pick(Sports.getSportTitle(app, 1), Sports.getSportTitle(app, 2), "5.0") // total of rides
        pick(java.time.LocalDate.now().year.toString(), "2020", "2.0") // rides of 2020
        pick(Sports.getSportTitle(app, 2), Sports.getSportTitle(app, 1), "1.0") // runs of 2020
        rule.onNodeWithText(string(R.string.stat_year, 2020)).assertExists()
        rule.onNodeWithText(string(R.string.tab_awards)).performScrollTo().performClick()
        waitForText(tenHours.name)
        rule.onNodeWithText(string(R.string.tab_achievement)).performScrollTo().performClick()
        waitForText(segment.name)
    }

    @Test
    fun achievementOpensTheSegmentWithItsAttemptsAndTrack() {
        val me = athlete(unique("Seg"))
        val segment = AvajpServer.store.segments.first()
        runAlong(me, segment, 600)
        signIn(me)
        val scenario = launch()
        openOwnAthlete()
        rule.onNodeWithText(string(R.string.tab_achievement)).performScrollTo().performClick()
        waitForText(segment.name)
        rule.onNodeWithText(segment.name).performClick()

        waitForText(string(R.string.text_best_attempts))
        rule.onNodeWithText(segment.name).assertExists()
        waitForText(me.athleteName, substring = true)
        // The segment's track is written under filesDir as segments/gpx/<id>.gpx before it can be
        // drawn.
        rule.waitUntil(5_000) { File(app.filesDir, "segments/gpx/${segment.id}.gpx").exists() }
        // The stored track is read off the main thread, then drawn: its map is on the screen
        rule.waitUntil(5_000) { var drawn = false; scenario.onActivity { drawn = hasMap(it.window.decorView) }; drawn }
    }

    /**
     * Depth-first search of the view hierarchy for an osmdroid MapView.
     */
    private fun hasMap(view: View): Boolean =
        view is MapView || (view as? ViewGroup)?.let { group -> (0 until group.childCount).any { hasMap(group.getChildAt(it)) } } == true

    private fun openEquipment() {
        rule.onNodeWithText(string(R.string.profile_screen)).performClick()
        rule.onNodeWithContentDescription(string(R.string.button_settings)).performClick()
        rule.waitUntil(5_000) { // the signed-in rows come with the stored settings
            // Retried until the list exists and the equipment row can be scrolled to.
            runCatching { rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(string(R.string.show_equipment))) }.isSuccess
        }
        rule.onNodeWithText(string(R.string.show_equipment)).performClick()
        // The empty-list message confirms the list has loaded before a new item is added.
        waitForText(string(R.string.error_no_equipment))
        rule.onNodeWithText(string(R.string.new_equipment_button)).performClick()
    }

    @Test
    fun equipmentIsAddedAndDeletedInSettings() {
        val me = athlete("Gear") /* a short name leaves room for the Settings icon */
        signIn(me)
        start()
        openEquipment()
        rule.onNode(hasSetTextAction() and hasText(string(R.string.label_equipment_name))).performTextInput("Trail shoes")
        rule.onNodeWithText(string(R.string.button_save)).performClick()
        // Exactly one non-editable Trail shoes node means the form closed and the list shows the
        // single saved item.
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("Trail shoes") and !hasSetTextAction()).fetchSemanticsNodes().size == 1 }
        assertEquals(listOf("Trail shoes"), AvajpServer.store.equipments.filter { it.athleteId == me.athleteId }.map { it.name })

        rule.onNodeWithContentDescription(string(R.string.button_delete)).performClick()
        waitForText(string(R.string.error_no_equipment))
        assertTrue(AvajpServer.store.equipments.none { it.athleteId == me.athleteId })
    }

    @Test
    fun equipmentWithoutNameShowsTheServersReason() {
        signIn(athlete("Gear"))
        start()
        openEquipment()
        rule.onNodeWithText(string(R.string.button_save)).performClick()
        // The toast is posted to the main looper, so each poll idles it first.
        rule.waitUntil(5_000) { shadowOf(Looper.getMainLooper()).idle(); ShadowToast.getTextOfLatestToast() != null }
        // The shown text is the resource text followed by a period.
        assertEquals(string(R.string.error_equipment_10) + ".", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun locationIsFoundByNameAndPickedOnEditAthlete() {
        signIn(athlete(unique("Loc")))
        start()
        openOwnAthlete()
        // The edit button shows once the athlete is loaded and known as the signed-in one
        rule.waitUntil(5_000) { rule.onAllNodesWithContentDescription("Edit athlete info").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("Edit athlete info").performClick()
        waitForText(string(R.string.text_select_location))
        rule.onNodeWithText(string(R.string.text_select_location)).performScrollTo().performClick()
        rule.onNode(hasSetTextAction() and hasText(string(R.string.text_input_location))).performTextInput("Зелен")
        // The IME action on the field holding the typed prefix submits the search.
        rule.onNode(hasSetTextAction() and hasText("Зелен")).performImeAction()
        waitForText("Зеленоград, Москва")
        rule.onNodeWithText("Зеленоград, Москва").performClick()
        // The select-location prompt disappears once a place is picked, and the picked place is
        // shown instead.
        rule.waitUntil(5_000) { rule.onAllNodesWithText(string(R.string.text_select_location)).fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("Зеленоград, Москва").assertExists()
    }
}
