/*
 * Drives the app through Robolectric and the Compose test APIs against the in-process backend.
 * Helpers seed activities, posts, photos and equipment straight through
 * RetrofitHelper.authService. Each test then launches MainActivity, reaches a feed card or
 * activity screen, and checks both what is drawn and what AvajpServer.store now holds. Seeding
 * comes after signUp, whose token every call needs, and before launch, so the data is in place
 * before any screen is shown. Answers arrive on other threads, so every wait polls with a
 * 20-second limit, and the feed helpers retry scrolling until lazy pages have loaded the target
 * card.
 */
package com.gardavan.avajp

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.gardavan.avajp.data.SettingsData
import com.gardavan.avajp.repository.RetrofitHelper
import com.gardavan.avajp.server.AvajpServer
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File

/** An athlete's activities: the feed, one activity, editing, deleting, posts, photos, likes and comments. */
class ActivityTest : AppTest() {
    /**
     * A getter, so authService is read on every access rather than stored in a field when the test
     * instance is built.
     */
    private val api get() = RetrofitHelper.authService

    /**
     * Adds a manual activity for the athlete and returns its id. The !! fails the test at once if
     * the server answers without a body. The day only changes the day in the timestamp, so a
     * caller's counter spreads the items over successive days.
     */
    private fun manual(me: SettingsData, title: String, day: Int = 1) = runBlocking {
        api.addManual(me.token, title, "About $title", 0, 0, 1, 120, 10.0f, 3000, "2025-01-$day 10:00:00").body()!!.activity_id
    }

    /**
     * Creates a post with the given visibility value, passed through as it stands, and returns its
     * id; the edit test shows that 2 comes up in the form as the private choice.
     */
    private fun post(me: SettingsData, title: String, visible: Int) = runBlocking {
        api.addPost(me.token, title, "About $title", visible).body()!!.activity_id
    }

    /**
     * Compresses an all-transparent 8×8 ARGB bitmap to PNG, giving a small real image for both
     * uploads and files handed to the picker.
     */
    private fun png(): ByteArray = ByteArrayOutputStream()
        .also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()

    private fun photo(me: SettingsData, activityId: Int) = runBlocking {
        // Sends one PNG as the multipart field named images; the id returned is that of the first
        // photo in the answer's list.
        val part = MultipartBody.Part.createFormData("images", "p.png", png().toRequestBody("image/png".toMediaType()))
        api.addPhoto(me.token, activityId, part).body()!!.photos[0].id
    }

    /**
     * Polls until at least one node matches. fetchSemanticsNodes returns an empty list instead of
     * throwing, so absence just keeps waiting until the 20 s limit fails the test.
     */
    private fun waitFor(matcher: SemanticsMatcher) =
        rule.waitUntil(20_000) { rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    /** Scrolls the feed until the node is on screen (pages load as the list ends). */
    private fun scrollFeedTo(matcher: SemanticsMatcher) = rule.waitUntil(20_000) {
        // performScrollToNode throws while no loaded item matches or before the list exists.
        // runCatching turns that into another try, and each scroll towards the end lets the next
        // page arrive.
        runCatching { rule.onNode(hasScrollToIndexAction()).performScrollToNode(matcher) }.isSuccess
    }

    /**
     * Launches MainActivity, switches to the main screen and brings the titled card into view. The
     * returned scenario is what back() and the picker results act on.
     */
    private fun showMain(title: String): ActivityScenario<MainActivity> = launch().also {
        rule.onNodeWithText(string(R.string.screen_main)).performClick()
        scrollFeedTo(hasText(title))
    }

    /** The feed card's comment button opens the activity (a click by action: the card's pictures may still move it). */
    private fun openFromFeed(title: String): ActivityScenario<MainActivity> = showMain(title).also {
        // The card's comments button: the node whose parent also has a child with the title, which
        // tells it apart from the same button on every other card.
        val open = hasContentDescription("comments") and hasParent(hasAnyChild(hasText(title)))
        scrollFeedTo(open)
        rule.onNode(open).performSemanticsAction(SemanticsActions.OnClick)
        // Excluding nodes inside the scrollable feed makes the wait pass only once the opened
        // activity screen shows the description, not on a copy of it in the list.
        waitFor(hasText("About $title") and !hasAnyAncestor(hasScrollToIndexAction()))
    }

    /**
     * Sends a back press through the activity's dispatcher on the main thread, as a user's back
     * gesture would.
     */
    private fun back(scenario: ActivityScenario<MainActivity>) = scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    @Test
    fun feedShowsTheAthletesActivitiesAndLoadsPageTwoOnScroll() {
        val me = signUp("Feeder")
        (1..11).forEach { manual(me, "Feed %02d".format(it), it) }
        // Page 1 holds ten items (the seeded club event and Feed 11..03); Feed 01 comes on page 2.
        showMain("Feed 11")
        // Feed 01 can only be reached through the second page, so finding it shows the
        // scroll-triggered load worked.
        scrollFeedTo(hasText("Feed 01"))
        rule.onNodeWithText("Feed 01").assertIsDisplayed()
    }

    @Test
    fun tappingAFeedCardShowsTheActivity() {
        val me = signUp("Shower")
        manual(me, "Morning run")
        openFromFeed("Morning run")
        rule.onNodeWithText(string(R.string.title_activity)).assertIsDisplayed()
        // These figures come from manual(): a distance of 10.0, 3000 seconds shown as 50:00, 12.0
        // as 10 divided by five-sixths of an hour, and 120 as passed.
        listOf("Morning run", "About Morning run", "10.0", "50:00", "12.0", "120").forEach {
            rule.onNodeWithText(it).assertExists()
        }
    }

    @Test
    fun editedTitleDescriptionAndVisibilityAreShownOnTheActivity() {
        val me = signUp("Editor")
        photo(me, post(me, "Old title", 2))
        val scenario = openFromFeed("Old title")
        rule.onNodeWithContentDescription(string(R.string.button_edit)).performClick()
        // Fields are found by SetTextAction plus their current value, so the editable title is
        // picked and not the display text behind it.
        waitFor(hasSetTextAction() and hasText("Old title"))
        rule.onNode(hasSetTextAction() and hasText("Old title")).performTextReplacement("New title")
        rule.onNode(hasSetTextAction() and hasText("About Old title")).performTextReplacement("New text")
        // The post was made with visibility 2, which the form shows as private; tapping it opens
        // the choices, where subscribers is picked.
        rule.onNodeWithText(string(R.string.access_private)).performScrollTo().performClick()
        rule.onNodeWithText(string(R.string.access_subscribes)).performClick()
        rule.onNodeWithContentDescription(string(R.string.button_save)).performClick()
        // The save answers on another thread: the main looper must run for the screen to show it
        rule.waitUntil(20_000) { rule.waitForIdle(); ShadowToast.getTextOfLatestToast() == string(R.string.text_saved) }
        // The toast only shows that the app got the answer; the store is polled as well, so the
        // screen checked next reflects data the server saved.
        rule.waitUntil(20_000) { AvajpServer.store.activities.any { it.title == "New title" } }

        back(scenario)
        // New text outside any editable field means the form is closed and the activity screen
        // shows the saved values.
        waitFor(hasText("New text") and !hasSetTextAction())
        rule.onNodeWithText("New title").assertIsDisplayed()
        rule.onNodeWithText(string(R.string.access_subscribes)).assertIsDisplayed()
    }

    @Test
    fun pickedSportIsShownAndSaved() {
        val me = signUp("Swimmer")
        val id = manual(me, "Lake laps")
        photo(me, id)
        // The equipment is created on the server before the activity screen opens, so the picker
        // has an item to list.
        runBlocking { api.setEquipment(me.token, null, "Goggles", "", 8, 50) }
        openFromFeed("Lake laps")
        rule.onNodeWithContentDescription(string(R.string.button_edit)).performClick()
        waitFor(hasSetTextAction() and hasText("Lake laps"))
        // The sport field shows the activity's current sport as run; tapping it opens the list
        // where swimming is chosen.
        rule.onNodeWithText(string(R.string.sport_run)).performClick()
        rule.onNodeWithText(string(R.string.sport_swimming)).performScrollTo().performClick()
        rule.onNodeWithText(string(R.string.sport_swimming)).assertIsDisplayed()
        rule.onNodeWithText(string(R.string.equipment_no_selected)).performClick()
        waitFor(hasText("Goggles"))
        rule.onNodeWithText("Goggles").performClick()
        rule.onNodeWithContentDescription(string(R.string.button_save)).performClick()
        // Choosing swimming is stored on the server as sport 8, polled until the save lands.
        rule.waitUntil(20_000) { AvajpServer.store.activity(id)?.sport == 8 }
    }

    @Test
    fun deletedActivityIsGoneFromTheFeed() {
        val me = signUp("Deleter")
        photo(me, post(me, "Doomed post", 0))
        openFromFeed("Doomed post")
        rule.onNodeWithContentDescription(string(R.string.button_edit)).performClick()
        waitFor(hasText(string(R.string.button_delete)))
        rule.onNodeWithText(string(R.string.button_delete)).performScrollTo().performClick()
        rule.onNodeWithText(string(R.string.button_ok)).performClick()

        // The seeded club event showing again means the app has left the deleted activity and is
        // back on the feed.
        waitFor(hasText("Saturday park run"))
        assertEquals(string(R.string.text_deleted), ShadowToast.getTextOfLatestToast())
        rule.onNodeWithText("Doomed post").assertDoesNotExist()
    }

    @Test
    fun postWithAPhotoIsAddedAndShown() {
        val me = signUp("Poster")
        val scenario = showMain("Saturday park run")
        // onNode needs exactly one match, so this relies on the add button being the sole
        // clickable node with neither text nor a content description.
        val fab = SemanticsMatcher("the add button") {
            it.config.contains(SemanticsActions.OnClick) && !it.config.contains(SemanticsProperties.Text) &&
                !it.config.contains(SemanticsProperties.ContentDescription)
        }
        rule.onNode(fab).performClick()
        rule.onNodeWithText(string(R.string.button_post_add)).performClick()
        rule.onNodeWithText(string(R.string.button_save)).assertIsNotEnabled() // no name yet
        // The form's editable fields in order: the first takes the name that enables Save, the
        // second the description.
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("Hello world")
        rule.onAllNodes(hasSetTextAction())[1].performTextInput("First post")

        val picture = File(app.cacheDir, "picked.png").apply { writeBytes(png()) }
        rule.onNodeWithText(string(R.string.text_add_photo)).performClick()
        scenario.onActivity {
            // Robolectric records the intent the app started for a result; answering it with
            // RESULT_OK and a file Uri gives the app the same result as when a picture is chosen.
            val picker = shadowOf(it).nextStartedActivityForResult
            shadowOf(it).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        }
        rule.onNodeWithText(string(R.string.button_save)).performClick()

        waitFor(hasText("First post") and !hasSetTextAction())
        rule.onNodeWithText("Hello world").assertIsDisplayed()
        // single fails the test unless this athlete has exactly one activity, the post just saved.
        val posted = AvajpServer.store.activities.single { it.athleteId == me.athleteId }
        // The photo upload may finish after the activity screen is up, so its record is polled
        // for.
        rule.waitUntil(20_000) { AvajpServer.store.photos.any { it.activityId == posted.id } }

        // Back leaves the new activity for the feed the post was added from, not the form
        back(scenario)
        waitFor(hasText("Saturday park run"))
        rule.onNode(hasSetTextAction()).assertDoesNotExist()
    }

    @Test
    fun captionSetOnThePhotosScreenIsKept() {
        val me = signUp("Photographer")
        val id = post(me, "Summit", 0)
        val photoId = photo(me, id)
        runBlocking { api.setCaption(me.token, "Old caption", photoId) }
        val scenario = openFromFeed("Summit")
        // Each thumbnail's content description is photo_ followed by its id, which singles out the
        // uploaded photo.
        val thumb = rule.onNodeWithContentDescription("photo_$photoId")
        // waitLoaded holds off until the thumbnail has a drawn height, so the click lands on a
        // loaded picture.
        waitLoaded(thumb)
        thumb.performScrollTo().performClick()
        waitFor(hasText("Old caption"))
        rule.onNodeWithText("Old caption").performClick()
        // Both matchers are limited to the dialog, so neither the field nor Save matches an
        // identical node on the screen behind it.
        rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextReplacement("Summit view")
        rule.onNode(hasText(string(R.string.button_save)) and hasAnyAncestor(isDialog())).performClick()
        waitFor(hasText("Summit view"))
        rule.onNodeWithText("Summit view").assertIsDisplayed()

        // Opened again, the photo shows the caption the server kept.
        back(scenario)
        waitLoaded(thumb)
        thumb.performScrollTo().performClick()
        waitFor(hasText("Summit view"))

        // Deleted on the server meanwhile, the activity's photos show the refusal instead of loading forever
        back(scenario)
        waitLoaded(thumb)
        // The activity is deleted only after the thumbnail has loaded, so the error comes from
        // opening the photos and not from the activity screen.
        runBlocking { api.deleteActivity(me.token, id) }
        thumb.performScrollTo().performClick()
        waitFor(hasText(string(R.string.error_server)))
    }

    @Test
    fun photosDeletedAndAddedWhileEditingAreKept() {
        val me = signUp("Pruner")
        val id = post(me, "Two views", 0)
        photo(me, id)
        val scenario = openFromFeed("Two views")
        rule.onNodeWithContentDescription(string(R.string.button_edit)).performClick()
        // On the edit form, photo cards are the clickable nodes with an empty content description,
        // which sets them apart from the labeled buttons.
        val card = SemanticsMatcher("photo card") { it.config.contains(SemanticsActions.OnClick) } and hasContentDescription("")
        waitFor(card)
        rule.onNode(card).performScrollTo().performClick()
        rule.onNodeWithText(string(R.string.button_ok)).performClick()
        rule.waitUntil(20_000) { rule.onAllNodes(card).fetchSemanticsNodes().isEmpty() }
        // Cards gone from the form and no stored photo for the activity: the delete took effect on
        // both sides.
        assertTrue(AvajpServer.store.photos.none { it.activityId == id })

        // Two pictures picked together are uploaded side by side; both are listed
        val pictures = (1..2).map { Uri.fromFile(File(app.cacheDir, "view$it.png").apply { writeBytes(png()) }) }
        // More than one node carries the add-photo text; the first one is used.
        rule.onAllNodesWithText(string(R.string.button_photo_add))[0].performScrollTo().performClick()
        scenario.onActivity {
            val picker = shadowOf(it).nextStartedActivityForResult
            // A multi-select result carries one ClipData item per picture instead of a single data
            // Uri.
            val picked = ClipData.newRawUri(null, pictures[0]).apply { addItem(ClipData.Item(pictures[1])) }
            shadowOf(it).receiveResult(picker.intent, Activity.RESULT_OK, Intent().apply { clipData = picked })
        }
        rule.waitUntil(20_000) { rule.onAllNodes(card).fetchSemanticsNodes().size == 2 }
        assertEquals(2, AvajpServer.store.photos.count { it.activityId == id })
    }

    @Test
    fun failedPhotoDeleteIsToldOnce() {
        val me = signUp("Retrier")
        val photoId = photo(me, post(me, "Lost view", 2))
        openFromFeed("Lost view")
        rule.onNodeWithContentDescription(string(R.string.button_edit)).performClick()
        val card = SemanticsMatcher("photo card") { it.config.contains(SemanticsActions.OnClick) } and hasContentDescription("")
        waitFor(card)
        // Removed meanwhile from another device: deleting it here fails, and the error is told once
        runBlocking { api.deletePhoto(me.token, photoId) }
        rule.onNode(card).performScrollTo().performClick()
        rule.onNodeWithText(string(R.string.button_ok)).performClick()
        rule.waitUntil(20_000) { rule.waitForIdle(); ShadowToast.getTextOfLatestToast() == string(R.string.error_unknown) }
        // The toast count after the error; saving must add exactly one toast, the saved message,
        // so the failed delete is not reported a second time.
        val shown = ShadowToast.shownToastCount()
        rule.onNodeWithContentDescription(string(R.string.button_save)).performClick()
        rule.waitUntil(20_000) { rule.waitForIdle(); ShadowToast.showedToast(string(R.string.text_saved)) }
        assertEquals(shown + 1, ShadowToast.shownToastCount())
    }

    @Test
    fun likingAFollowedAthletesActivityCountsIt() {
        val friend = signUp("Friend")
        (1..6).forEach { manual(friend, "Climb %02d".format(it), it) }
        val me = signUp("Liker")
        // Following the friend is what puts the friend's activities in this athlete's feed.
        runBlocking { RetrofitHelper.authService.subscribe(me.token, friend.athleteId) }
        showMain("Climb 06")
        // The like button of that card. Its text is the like count, so matching 0 and then 1
        // checks that the count rose by one.
        val like = hasContentDescription("like") and hasParent(hasAnyChild(hasText("Climb 06")))
        rule.onNode(like and hasText("0")).performClick()
        waitFor(like and hasText("1"))
        assertTrue(AvajpServer.store.likes.any { it.athleteId == me.athleteId })

        // Scrolled out of view and back, the card keeps its count
        scrollFeedTo(hasText("Climb 01"))
        // Climb 06 no longer existing shows its card has left the composition, so the count seen
        // on return is built again, not kept on screen.
        rule.onNodeWithText("Climb 06").assertDoesNotExist()
        scrollFeedTo(like)
        rule.onNode(like and hasText("1")).assertExists()
    }

    @Test
    fun commentIsShownAndDeleted() {
        val me = signUp("Talker")
        manual(me, "Chatty ride")
        openFromFeed("Chatty ride")
        // While empty, the comment field is found by its label text.
        rule.onNode(hasSetTextAction() and hasText(string(R.string.label_comment))).performScrollTo().performTextInput("Nice one")
        rule.onNodeWithContentDescription("Send").performScrollTo().performClick()
        // The comment text outside any editable field means it was posted and listed, not merely
        // typed.
        waitFor(hasText("Nice one") and !hasSetTextAction())
        rule.onNodeWithContentDescription(string(R.string.button_delete)).performScrollTo().performClick()
        // The no-comments text confirms the list emptied, not just that the comment scrolled away.
        waitFor(hasText(string(R.string.text_no_comments)))
        rule.onNodeWithText("Nice one").assertDoesNotExist()
    }

    @Test
    fun clubEventIsJoinedFromItsParticipantsSheet() {
        val me = signUp("Runner")
        // The first stored activity with type above 4 is used as the club event; its title is read
        // from the store, not written out.
        val event = AvajpServer.store.activities.first { it.type > 4 }
        showMain(event.title)
        val open = hasContentDescription("comments") and hasParent(hasAnyChild(hasText(event.title)))
        scrollFeedTo(open)
        // Clicked by semantics action, as in openFromFeed.
        rule.onNode(open).performSemanticsAction(SemanticsActions.OnClick)
        waitFor(hasContentDescription(string(R.string.members)))
        rule.onNodeWithContentDescription(string(R.string.members)).performClick()
        rule.onNodeWithText(string(R.string.join_to_challenge)).performClick()
        waitFor(hasText(string(R.string.you_member)))
        // Joining is checked on the server as the pair of event id and athlete id.
        rule.waitUntil(10_000) { AvajpServer.store.eventMembers.contains(event.id to me.athleteId) }
        // The members list follows once the answer is in (the button is enabled again)
        waitFor(hasText(string(R.string.member_leave)) and isEnabled())
        rule.onNodeWithText(me.athleteName).assertExists()

        rule.onNodeWithText(string(R.string.member_leave)).performClick()
        // Leaving removes the same pair; the screen is checked only after the store shows it.
        rule.waitUntil(10_000) { !AvajpServer.store.eventMembers.contains(event.id to me.athleteId) }
        waitFor(hasText(string(R.string.join_to_challenge)) and isEnabled())
        rule.onNodeWithText(string(R.string.you_not_member)).assertExists()
        rule.onNodeWithText(me.athleteName).assertDoesNotExist()
    }
}
