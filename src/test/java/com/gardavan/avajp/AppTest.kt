/*
 * Base for the app's Robolectric tests. Each test instance starts the in-process backend, wipes
 * the stored settings and database, and warms native image decoding, then leaves launching to the
 * test. Athletes are registered through the real Retrofit service, and signUp also stores the
 * token, so the next launch opens signed in. Every scenario launched through launch() is closed
 * after the test.
 */
package com.gardavan.avajp

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.gardavan.avajp.data.SettingsData
import com.gardavan.avajp.repository.DataStoreManager
import com.gardavan.avajp.repository.RetrofitHelper
import com.gardavan.avajp.server.AvajpServer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import androidx.datastore.preferences.core.edit
import com.gardavan.avajp.repository.getDataStore
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.util.UUID

/**
 * The app as a person starts it: the replacement backend on loopback (started before RetrofitHelper
 * is first reached), then MainActivity, the launcher.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class AppTest {
    init {
        // Runs in the constructor, so it comes before the @Before methods and before any test body
        // reaches RetrofitHelper.
        AvajpServer.start()
    }

    @get:Rule
    val rule = createEmptyComposeRule()

    val app: App get() = ApplicationProvider.getApplicationContext()

    /** The settings store and the database live as long as the process: each test starts signed out, with no tracks. */
    @Before
    fun startClean() = runBlocking(Dispatchers.IO) {
        // Runs on Dispatchers.IO because Room rejects clearAllTables on the main thread; the
        // preferences are cleared in the same pass.
        app.getDataStore().edit { it.clear() }
        app.dataBase.clearAllTables()
    }

    /**
     * Robolectric's native graphics look up their JNI classes on the first decode, which aborts the
     * process now and then when two threads decode at once (the app's parallel photo uploads): one
     * decode on the test thread first.
     */
    @Before
    fun decodeOnce() {
        val picture = File(app.cacheDir, "first.png")
        picture.outputStream().use { Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        BitmapFactory.decodeFile(picture.path)
    }

    /**
     * Passes format arguments through, as in string(R.string.stat_year, 2020).
     */
    fun string(id: Int, vararg args: Any): String = app.getString(id, *args)

    /** A picture is drawn (has a height) once it has loaded. */
    fun waitLoaded(picture: SemanticsNodeInteraction, timeoutMillis: Long = 20_000) =
        rule.waitUntil(timeoutMillis) { runCatching { picture.fetchSemanticsNode().size.height > 0 }.getOrDefault(false) }

    /**
     * Every scenario started in a test, so closeActivities can close them all.
     */
    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    /** Starts MainActivity, with an intent when given; each is closed after the test. */
    fun launch(intent: Intent? = null): ActivityScenario<MainActivity> =
        (intent?.let { ActivityScenario.launch<MainActivity>(it) } ?: ActivityScenario.launch(MainActivity::class.java)).also { scenarios += it }

    @After
    fun closeActivities() = scenarios.forEach { it.close() }

    /** Registers a new athlete on the backend (not signed in in the app). */
    fun athlete(firstname: String = "Test", allowSubscribe: Int = 1): SettingsData = runBlocking {
        // A random address on each call, so repeated registrations never clash on email.
        val email = "${UUID.randomUUID()}@test.example"
        val body = RetrofitHelper.authService.registrationAthlete(
            firstname, "Athlete", "", "1990-01-01", "secret123", "test", email, 1, 0, allowSubscribe, 0
        ).body()!!
        // The !! fails the test at once if registration returned no key or id; athleteName matches
        // the name that tests later look for on screen.
        SettingsData(token = body.api_key!!, athleteId = body.athlete_id!!, athleteName = "$firstname Athlete")
    }

    /** Registers a new athlete and keeps its token as the app's sign-in. */
    fun signUp(firstname: String = "Test"): SettingsData =
        athlete(firstname).also { runBlocking { DataStoreManager(app).saveSettings(it) } }
}
