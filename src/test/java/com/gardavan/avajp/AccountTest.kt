package com.gardavan.avajp

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Rect
import android.net.Uri
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.test.core.app.ActivityScenario
import com.canhub.cropper.CropImage
import com.gardavan.avajp.data.SettingsData
import com.gardavan.avajp.repository.DataStoreManager
import com.gardavan.avajp.repository.RetrofitHelper
import com.gardavan.avajp.server.AvajpServer
import com.gardavan.avajp.server.Store
import org.robolectric.shadows.ShadowToast
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.UUID

/** The account: sign-in (e-mail and VK), registration, sign-out, the profile, its editing and privacy. */
class AccountTest : AppTest() {
    private val password = "secret123"

    /** An athlete registered on the backend over HTTP; returns its e-mail, token and id. */
    private fun register(firstname: String) = runBlocking {
        val email = "${UUID.randomUUID()}@test.example"
        val body = RetrofitHelper.authService.registrationAthlete(
            firstname, "Athlete", "", "1990-01-01", password, "test", email, 1, 0, 1, 0
        ).body()!!
        Triple(email, body.api_key!!, body.athlete_id!!)
    }


    private fun waitForText(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun openProfile() = rule.onNodeWithText(string(R.string.profile_screen)).performClick()

    private fun openSettings() {
        openProfile()
        rule.onNodeWithContentDescription(string(R.string.button_settings)).performClick()
    }

    /** Scrolls the Settings list to a row (the signed-in rows show once the settings store is read) and taps it. */
    private fun tapSetting(row: SemanticsMatcher) {
        rule.waitUntil(10_000) { runCatching { rule.onNode(hasScrollAction()).performScrollToNode(row) }.isSuccess }
        rule.onNode(row).performClick()
    }

    /** The gallery answers with a picture, then the cropper with its cropped copy. */
    private fun pickAndCrop(scenario: ActivityScenario<MainActivity>) {
        val picture = File(app.cacheDir, "picked.jpg")
        picture.outputStream().use { Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        val uri = Uri.fromFile(picture)
        scenario.onActivity { shadowOf(it).let { a -> a.receiveResult(a.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri)) } }
        scenario.onActivity {
            shadowOf(it).let { a ->
                a.receiveResult(a.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().putExtra(
                    CropImage.CROP_IMAGE_EXTRA_RESULT, CropImage.ActivityResult(uri, uri, null, floatArrayOf(), Rect(), 0, Rect(), 1)))
            }
        }
    }

    @Test
    fun logsInWithEmailAndPasswordAndRejectsAWrongOne() {
        val (email, token) = register("Lena")
        runBlocking { RetrofitHelper.authService.addManual(token, "Evening swim", "", 0, 0, 1, 30, 7.5f, 3000, Store.date(Store.now() - 3600)) }
        launch()
        openProfile()
        rule.onNodeWithText(string(R.string.button_login)).performClick()
        rule.onNodeWithText("Email").performTextReplacement(email)
        rule.onNodeWithText("Password").performTextReplacement("wrong-password")
        rule.onNodeWithText(string(R.string.button_login)).performClick()
        waitForText(string(R.string.error_login))

        rule.onNodeWithText("Password").performTextReplacement(password)
        rule.onNodeWithText(string(R.string.button_login)).performClick()
        waitForText("Lena Athlete")
        rule.onNodeWithText("Lena Athlete").assertIsDisplayed()
        assertTrue(runBlocking { DataStoreManager(app).settings.first().token }.isNotEmpty())
        // The Profile shown right after sign-in holds her own statistics
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Evening swim", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("7.5").assertExists()
    }

    @Test
    fun registersFromTheLoginScreenAndIsSignedIn() {
        val scenario = launch()
        openProfile()
        rule.onNodeWithText(string(R.string.button_login)).performClick()
        rule.onNodeWithText(string(R.string.button_register)).performClick()
        rule.onNodeWithText(string(R.string.firstname)).performTextReplacement("Nina")
        rule.onNodeWithText(string(R.string.lastname)).performTextReplacement("Novak")
        rule.onNodeWithText(string(R.string.email_field_name)).performTextReplacement("${UUID.randomUUID()}@test.example")
        rule.onNodeWithText(string(R.string.password_registration)).performTextReplacement(password)
        rule.onNodeWithText(password).assertDoesNotExist() // masked
        rule.onNodeWithContentDescription("Edit").performClick()
        rule.onNodeWithText(string(R.string.button_gallery)).performClick()
        pickAndCrop(scenario)
        // The top bar's check: its icon has no description, and it is not in the scrolled form
        val check = hasContentDescription("") and hasClickAction() and !hasAnyAncestor(hasScrollAction())

        // Refused once for an empty first name, then accepted
        rule.onNodeWithText(string(R.string.firstname)).performTextReplacement("")
        rule.onAllNodes(check).onLast().performClick()
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(string(R.string.error_firstname), substring = true)).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText(string(R.string.firstname)).performTextReplacement("Nina")
        rule.runOnIdle { assertEquals(1, ShadowToast.shownToastCount()) } // the refusal, once, though the form changed
        rule.onAllNodes(check).onLast().performClick()

        waitForText("Nina Novak")
        assertEquals(string(R.string.text_registered), ShadowToast.getTextOfLatestToast())
        val athlete = AvajpServer.store.athlete(runBlocking { DataStoreManager(app).settings.first() }.athleteId)!!
        assertEquals("Nina Novak", athlete.name)
        assertEquals(0, athlete.gender) // the form's "Not specified", left alone
        assertNotNull(athlete.avatar)
    }

    @Test
    fun logsOutFromSettings() {
        signUp("Olga")
        launch()
        openSettings()
        tapSetting(hasContentDescription("Выйти"))
        rule.onNode(hasText(string(R.string.button_ok)) and hasAnyAncestor(isDialog())).performClick()
        // The account rows go once the logout is through: leaving Settings before that ends its request
        rule.waitUntil(10_000) { rule.onAllNodes(hasContentDescription("Выйти")).fetchSemanticsNodes().isEmpty() }
        openProfile()
        waitForText(string(R.string.button_login))
        assertEquals("", runBlocking { DataStoreManager(app).settings.first().token })
    }

    @Test
    fun vkRedirectSignsInAsTheVkAthlete() {
        val code = "vk-code-${UUID.randomUUID()}"
        val vkUser = (code.hashCode() and 0x7fffffff) % 100000000 + 1
        // The VK button opens the sign-in page with a new state, which the redirect brings back
        val login = launch()
        openProfile()
        rule.onNodeWithText(string(R.string.button_login)).performClick()
        rule.onNodeWithText(string(R.string.vk_auth)).performClick()
        var state = ""
        login.onActivity { state = shadowOf(it).nextStartedActivity.data!!.getQueryParameter("state")!! }
        login.close()
        launch(
            Intent(Intent.ACTION_VIEW, Uri.parse("vkYOUR_VK_APP_ID://vk.com?code=$code&state=$state&device_id=device1"), app, MainActivity::class.java)
        )
        openProfile()
        waitForText("VK $vkUser")
        rule.onNodeWithText("VK $vkUser").assertIsDisplayed()
    }

    @Test
    fun profileShowsAthleteAndStatisticsAndAFollowerOpensTheirPage() {
        val me = signUp("Petr")
        val (_, followerToken) = register("Rita")
        runBlocking { RetrofitHelper.authService.subscribe(followerToken, me.athleteId) }
        launch()
        openProfile()
        rule.onNodeWithText("Petr Athlete").assertIsDisplayed()
        val oneFollower = hasText("1") and hasText(string(R.string.followers))
        rule.waitUntil(10_000) { rule.onAllNodes(oneFollower).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(oneFollower).assertIsDisplayed()

        rule.onNodeWithText(string(R.string.followers)).performClick()
        waitForText("Rita Athlete")
        rule.onNodeWithText("Rita Athlete").performClick()
        rule.onNodeWithText(string(R.string.title_athlete)).assertIsDisplayed()
        waitForText(string(R.string.my_subscribe))
        rule.onNodeWithText("Rita Athlete").assertIsDisplayed()
    }

    @Test
    fun editedProfileReachesTheServerAndTheProfile() {
        val me = signUp("Sara")
        // Without an e-mail (as after VK sign-in), and with a line break as the server stores it
        AvajpServer.store.athlete(me.athleteId)!!.apply { email = ""; about = "Early<br />riser" }
        launch()
        openSettings()
        tapSetting(hasText(string(R.string.edit_athlete)))
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Sara").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Early\nriser").assertExists()
        rule.onNodeWithText(string(R.string.text_email)).performTextInput("s")
        rule.onNodeWithText(string(R.string.text_email)).performTextInput("ara@test.example")
        rule.onNodeWithText("sara@test.example").assertExists()
        rule.onNodeWithText(string(R.string.text_first_name)).performTextReplacement("Sonja")
        rule.onNodeWithText(string(R.string.about_me)).performTextReplacement("Runs at dawn")
        rule.onNodeWithContentDescription("Update").performClick()
        rule.waitUntil(10_000) { AvajpServer.store.athlete(me.athleteId)?.firstname == "Sonja" }
        assertEquals("Runs at dawn", AvajpServer.store.athlete(me.athleteId)?.about)

        openProfile()
        waitForText("Sonja Athlete")
        rule.onNodeWithContentDescription(string(R.string.button_explore_athlete)).performClick()
        rule.onNodeWithText(string(R.string.tab_about)).performScrollTo().performClick()
        waitForText("Runs at dawn")
    }

    @Test
    fun avatarPickedAndCroppedIsUploaded() {
        val me = signUp("Uma")
        val scenario = launch()
        openSettings()
        tapSetting(hasText(string(R.string.edit_athlete)))
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Uma").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("OpenCamera").performClick()
        rule.onNodeWithText(string(R.string.button_gallery)).performClick()

        pickAndCrop(scenario)

        // The server stores the picture and then its new version: the version is what the app keeps
        rule.waitUntil(10_000) { AvajpServer.store.athlete(me.athleteId)!!.avatarVersion != 0 }
        assertNotNull(AvajpServer.store.athlete(me.athleteId)!!.avatar)
        val version = AvajpServer.store.athlete(me.athleteId)!!.avatarVersion
        rule.waitUntil(10_000) { rule.waitForIdle(); runBlocking { DataStoreManager(app).settings.first().avatarVersion } == version }
    }

    @Test
    fun privacySwitchIsSavedAndShownOnReopening() {
        val me = signUp("Tina")
        runBlocking { RetrofitHelper.authService.setPrivacy(me.token, 0.0, 0.0, 300, 0, false, true) }
        launch()
        openSettings()
        tapSetting(hasText("Приватность"))
        waitForText("300 " + string(R.string.point_meter_short))
        val hideMap = isToggleable() and hasAnyAncestor(hasText(string(R.string.text_hide_map)))
        rule.onNode(hideMap).performClick()
        rule.onNodeWithContentDescription("Save").performClick()
        rule.waitUntil(10_000) { AvajpServer.store.athlete(me.athleteId)?.hideMap == true }
        // Refresh shows the stored settings again in place of the zeroed fields
        rule.onNodeWithContentDescription("Refresh").performClick()
        waitForText("300 " + string(R.string.point_meter_short))

        rule.onNodeWithContentDescription("Back").performClick()
        tapSetting(hasText("Приватность"))
        rule.waitUntil(10_000) { runCatching { rule.onNode(hideMap).assertIsOn() }.isSuccess }
    }

    @Test
    fun expiredTokenShowsSessionExpiredOnTheAthletePage() {
        val nina = register("Nina")
        runBlocking { DataStoreManager(app).saveSettings(SettingsData(token = "expired", athleteId = nina.third, athleteName = "Old Name")) }
        launch()
        openProfile()
        rule.onNodeWithContentDescription(string(R.string.button_explore_athlete)).performClick()
        waitForText(string(R.string.error_402))

        // Once the server takes the token again, a pull reloads the page and its error goes (About: no other error there)
        synchronized(AvajpServer.store) { AvajpServer.store.sessions["expired"] = nina.third }
        rule.onNodeWithText(string(R.string.tab_about)).performScrollTo().performClick()
        rule.onNode(hasScrollAction() and !hasAnyAncestor(hasScrollAction())).performTouchInput { swipeDown(startY = centerY) }
        rule.waitUntil(10_000) { rule.onAllNodesWithText(string(R.string.error_402)).fetchSemanticsNodes().isEmpty() }
        waitForText("Nina Athlete")
        synchronized(AvajpServer.store) { AvajpServer.store.sessions.remove("expired") }
    }
}
