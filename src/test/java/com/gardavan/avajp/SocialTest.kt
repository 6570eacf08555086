/*
 * PeopleTest adds to AppTest a sign-in that writes settings into DataStore, random name suffixes
 * and text waits. SocialTest creates athletes, follows, posts and notifications over HTTP, acts
 * through the UI and checks the outcome in AvajpServer.store. The server keeps its athletes for
 * the whole run, so other athletes get a unique name and a search finds only the one meant. The
 * last test drives MainViewModel directly, while it holds the store's lock.
 */
package com.gardavan.avajp

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory.Companion.APPLICATION_KEY
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.MutableCreationExtras
import androidx.test.espresso.Espresso
import com.gardavan.avajp.data.SettingsData
import com.gardavan.avajp.repository.DataStoreManager
import com.gardavan.avajp.repository.RetrofitHelper
import com.gardavan.avajp.server.AvajpServer
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** AppTest with a chosen sign-in among athletes made over HTTP. */
abstract class PeopleTest : AppTest() {
    /** A name no other test uses (the backend keeps its athletes for the whole run). */
    protected fun unique(name: String) = name + (1..6).map { ('a'..'z').random() }.joinToString("")

    /**
     * The app reads these settings as the signed-in athlete. The settings can also be replaced
     * while the app runs, which switches athletes mid-test.
     */
    protected fun signIn(s: SettingsData) = runBlocking { DataStoreManager(app).saveSettings(s) }

    protected fun start() { launch() }

    /**
     * With substring false, a node must match the whole text.
     */
    protected fun waitForText(text: String, substring: Boolean = false) =
        rule.waitUntil(5_000) { rule.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }
}

/** Athletes among themselves: search, follow, followers and follows, notifications. */
class SocialTest : PeopleTest() {
    /** Main → Athletes tab: searches the first name and taps the athlete found. */
    private fun openAthlete(name: String) {
        rule.onNodeWithText(string(R.string.screen_main)).performClick()
        rule.onNodeWithText(string(R.string.tab_athletes)).performClick()
        // Only the first word of the name is searched; the unique suffix still makes the result
        // one athlete.
        rule.onNode(hasSetTextAction()).performTextInput(name.substringBefore(" "))
        rule.onNode(hasSetTextAction()).performImeAction()
        // The results come from the server, so the name is waited for before the tap.
        waitForText(name)
        rule.onNodeWithText(name).performClick()
    }

    @Test
    fun searchFindsAnotherAthleteAndOpensTheirScreen() {
        signIn(athlete("Me"))
        val other = athlete(unique("Zora"))
        start()
        openAthlete(other.athleteName)
        rule.onNodeWithText(string(R.string.title_athlete)).assertIsDisplayed()
        // The follow button appears once the athlete screen has loaded its follow state.
        waitForText(string(R.string.my_subscribe))
        rule.onNodeWithText(other.athleteName).assertIsDisplayed()
    }

    @Test
    fun followAndUnfollowOnTheAthleteScreen() {
        val me = athlete("Me")
        signIn(me)
        val other = athlete(unique("Olga"))
        start()
        openAthlete(other.athleteName)
        waitForText(string(R.string.my_subscribe))
        rule.onNodeWithText(string(R.string.my_subscribe)).performClick()
        waitForText(string(R.string.my_unsubscribe))
        rule.onNodeWithText(string(R.string.my_unsubscribe)).performClick()
        // Unfollowing asks for confirmation, and the button is looked for inside the dialog only.
        rule.onNode(hasText(string(R.string.confirm_unsubscribe_ok)) and hasAnyAncestor(isDialog())).performClick()
        waitForText(string(R.string.my_subscribe))
        // follow gives null once no follow links the two athletes.
        assertNull(AvajpServer.store.follow(me.athleteId, other.athleteId))
    }

    @Test
    fun followRequestIsConfirmedThenKickedByTheClosedAthlete() {
        val me = athlete("Me")
        val closed = athlete(unique("Clara"), allowSubscribe = 0)
        signIn(me)
        start()
        openAthlete(closed.athleteName)
        waitForText(string(R.string.blocking))
        rule.onNodeWithText(string(R.string.blocking)).performClick()
        waitForText(string(R.string.my_unsubscribe))

        // The settings are swapped while the app runs, so the profile opened next belongs to the
        // closed athlete.
        signIn(closed)
        rule.onNodeWithText(string(R.string.profile_screen)).performClick()
        waitForText(string(R.string.followers))
        rule.onNodeWithText(string(R.string.followers)).performClick()
        waitForText(me.athleteName)
        // Confirming the request turns its plus button into a kick button.
        rule.onNodeWithContentDescription(string(R.string.plus_followers)).performClick()
        // The request made above exists, so the !! holds, and the loop waits for it to become
        // confirmed.
        rule.waitUntil(5_000) { AvajpServer.store.follow(me.athleteId, closed.athleteId)!!.confirmed }
        rule.waitUntil(5_000) { rule.onAllNodesWithContentDescription(string(R.string.kick_followers)).fetchSemanticsNodes().size == 1 }
        rule.onNodeWithContentDescription(string(R.string.plus_followers)).assertDoesNotExist()
        rule.onNodeWithContentDescription(string(R.string.kick_followers)).performClick()
        // After the kick, the follower's name leaves the list.
        rule.waitUntil(5_000) { rule.onAllNodesWithText(me.athleteName).fetchSemanticsNodes().isEmpty() }
        assertNull(AvajpServer.store.follow(me.athleteId, closed.athleteId))
    }

    @Test
    fun profileSheetsListFollowersAndFollows() {
        val me = athlete("Me")
        val followed = athlete(unique("Fedor"))
        val follower = athlete(unique("Fiona"))
        runBlocking {
            // Me follows one athlete and is followed by another, so each profile sheet must list
            // exactly one of them.
            RetrofitHelper.authService.subscribe(me.token, followed.athleteId)
            RetrofitHelper.authService.subscribe(follower.token, me.athleteId)
        }
        signIn(me)
        start()
        rule.onNodeWithText(string(R.string.profile_screen)).performClick()
        waitForText(string(R.string.follows))
        rule.onNodeWithText(string(R.string.follows)).performClick()
        waitForText(followed.athleteName)
        rule.onNodeWithText(follower.athleteName).assertDoesNotExist()
        // Back closes the follows sheet and returns to the profile, where the followers entry can
        // be tapped.
        Espresso.pressBack()
        rule.onNodeWithText(string(R.string.followers)).performClick()
        waitForText(follower.athleteName)
        rule.onNodeWithText(followed.athleteName).assertDoesNotExist()
    }

    @Test
    fun notificationsAreCountedListedReadAndDeleted() {
        val me = athlete("Me")
        val fan = athlete(unique("Fan"))
        runBlocking {
            // Me's own post creates no notification, while the like, the comment and the follow
            // each do, hence the count "3".
            val post = RetrofitHelper.authService.addPost(me.token, "Morning post", "", 0).body()!!.activity_id
            RetrofitHelper.authService.addLike(fan.token, post)
            RetrofitHelper.authService.addComment(fan.token, post, "Nice")
            RetrofitHelper.authService.subscribe(fan.token, me.athleteId)
        }
        signIn(me)
        start()
        rule.onNodeWithText(string(R.string.profile_screen)).performClick()
        waitForText("3")
        rule.onNodeWithContentDescription(string(R.string.button_notifications)).performClick()
        // Each notification names the fan, so three nodes contain the name.
        rule.waitUntil(5_000) { rule.onAllNodes(hasText(fan.athleteName, substring = true)).fetchSemanticsNodes().size == 3 }
        // Opening the list marks every one of me's notifications read on the server.
        rule.waitUntil(5_000) { AvajpServer.store.notifications.filter { it.recipient == me.athleteId }.all { it.read } }

        // The top bar's back and delete icons share one description; delete is the second
        rule.onAllNodesWithContentDescription("Localized description")[1].performClick()
        waitForText(string(R.string.no_notifications))
        assertTrue(AvajpServer.store.notifications.none { it.recipient == me.athleteId })
    }

    /** A count still loading when its screen's view model is cleared is dropped, not told as a connection error. */
    @Test
    fun notificationCountCancelledWithItsScreenSetsNoError() {
        signIn(athlete("Me"))
        val owner = ViewModelStore()
        // The view model is made outside any screen, in its own store; its factory reads the
        // Application from the creation extras.
        val model = ViewModelProvider(owner, MainViewModel.factory, MutableCreationExtras().apply { set(APPLICATION_KEY, app) })[MainViewModel::class.java]
        // The job of viewModelScope is kept so the test can wait for it after the scope is
        // cancelled.
        val work = model.viewModelScope.coroutineContext.job
        // The held server answers nothing, so the request is still out when the view model goes
        synchronized(AvajpServer.store) {
            model.getTotalNotifications()
            // isLoading shows that the count request has gone out.
            rule.waitUntil(5_000) { model.getNotificationState.value.isLoading }
            // Clearing the store cancels viewModelScope while the request still waits for its
            // answer.
            owner.clear()
        }
        // Joining waits for the cancelled work to end, so the state checked next is final.
        runBlocking { work.join() }
        // Cancellation must leave no error in the notification state.
        assertNull(model.getNotificationState.value.error)
    }
}
