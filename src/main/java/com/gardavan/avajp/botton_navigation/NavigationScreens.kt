/*
 * Binds each navigation destination to its screen composable. Every wrapper reads its route
 * arguments from the current back-stack entry and turns the screen's callbacks into navController
 * calls that build routes with query arguments. Most wrappers send the back action to
 * popBackStack. A few set the visible flag that MainActivity also gives to BottomBar: true for
 * recording and the main feed, false while a post is being added. Some destinations are built by
 * helper objects that are then invoked with the animated scope and the entry.
 */
package com.gardavan.avajp.botton_navigation

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.gardavan.avajp.MainViewModel
import com.gardavan.avajp.data.SettingsData
import com.gardavan.avajp.screens.Athlete
import com.gardavan.avajp.screens.Athletes
import com.gardavan.avajp.screens.Challenge
import com.gardavan.avajp.screens.Challenges
import com.gardavan.avajp.screens.Dash
import com.gardavan.avajp.screens.EditActivity
import com.gardavan.avajp.screens.EditAthlete
import com.gardavan.avajp.screens.EditTrack
import com.gardavan.avajp.screens.Login
import com.gardavan.avajp.screens.Main
import com.gardavan.avajp.screens.OSMap
import com.gardavan.avajp.screens.Photos
import com.gardavan.avajp.screens.Post
import com.gardavan.avajp.screens.Record
import com.gardavan.avajp.screens.Registration
import com.gardavan.avajp.screens.Segment
import com.gardavan.avajp.screens.SettingPrivacy
import com.gardavan.avajp.screens.Settings
import com.gardavan.avajp.screens.ShowActivity
import com.gardavan.avajp.screens.Track
import kotlin.jvm.internal.Ref

// The destinations of NavigationGraph. Route arguments are declared untyped, so they arrive as strings.

/** The back-stack entry of the destination being composed (NavHost provides it as the view-model owner). */
private val entry: NavBackStackEntry
    /**
     * Must be read inside a NavHost destination. Anywhere else the owner is not a
     * NavBackStackEntry and the cast throws.
     */
    @Composable get() = LocalViewModelStoreOwner.current as NavBackStackEntry

/**
 * A missing argument and text that is not a whole number both give null: "12" gives 12, while
 * "abc" and "null" give null.
 */
@Composable
private fun intArg(name: String) = entry.arguments?.getString(name)?.toIntOrNull()

/**
 * A null id is written into the route as the text "null", which intArg reads back as null on the
 * athlete screen.
 */
private fun NavHostController.showAthlete(athleteId: Int?) = navigate("${Screen.Athlete.route}?athleteId=$athleteId")
private fun NavHostController.showChallenge(challengeId: Int) = navigate("${Screen.Challenge.route}?challengeId=$challengeId")
private fun NavHostController.showSegment(segmentId: Int) = navigate("${Screen.Segment.route}?segmentId=$segmentId")

/**
 * Shows the bottom bar on every composition; finishing a recording navigates to the save
 * destination.
 */
@Composable
fun RecordScreen(visible: MutableState<Boolean>, context: Context, navController: NavHostController) {
    visible.value = true
    Record(context) { navController.navigate(Screen.Save.route) }
}

@Composable
fun DashScreen(
    visible: MutableState<Boolean>, allSettings: SettingsData, navController: NavHostController,
    progressBar: Boolean, loadingResponse: Int, viewModel: MainViewModel
) {
    // Dash receives only the navigation callbacks and the view model, and its trailing callback
    // does nothing.
    Dash(NavigateToActivityById(navController), navController::showAthlete, viewModel) {}
}

/**
 * Shows the bottom bar again and maps every action of the main feed to a route; activity and
 * manual add go through helper objects.
 */
@Composable
fun MainScreen(
    visible: MutableState<Boolean>, allSettings: SettingsData, progressBar: Boolean, loadingResponse: Int,
    viewModel: MainViewModel, navController: NavHostController
) {
    visible.value = true
    Main(
        showActivity = NavigateToActivityById(navController),
        showAthlete = navController::showAthlete,
        showChallenge = navController::showChallenge,
        importFile = { navController.navigate(Screen.ImportFile.route) },
        addManual = NavigateToManualAdd(navController),
        addPost = { navController.navigate(Screen.PostAdd.route) }
    )
}

@Composable
fun RegistrationScreen(navController: NavHostController) {
    Registration { navController.popBackStack() }
}

@Composable
fun PrivacySettingsScreen(navController: NavHostController) {
    SettingPrivacy { navController.popBackStack() }
}

@Composable
fun AnimatedContentScope.EquipmentListSettingsScreen(navController: NavHostController) {
    // SettingEquipmentsRoute(navController) yields a destination body, which is then called with
    // this scope and the current entry.
    SettingEquipmentsRoute(navController)(this, entry)
}

@Composable
fun AnimatedContentScope.ItemScreen(openItemId: Int, navController: NavHostController) {
    // The item id is boxed in a Ref.IntRef before it is handed to ShowItemRoute.
    ShowItemRoute(Ref.IntRef().apply { element = openItemId }, navController)(this, entry)
}

@Composable
fun AnimatedContentScope.ProfileScreen(visible: MutableState<Boolean>, navController: NavHostController, openItem: (Int) -> Unit) {
    ProfileDestination(this, entry, visible, navController, openItem)
}

@Composable
fun AnimatedContentScope.SaveScreen(visible: MutableState<Boolean>, context: Context, navController: NavHostController) {
    SaveDestination(this, entry, visible, context, navController)
}

@Composable
fun PostAddScreen(visible: MutableState<Boolean>, navController: NavHostController) {
    // Hides the bottom bar while the post form is open; RecordScreen and MainScreen set it back to
    // true.
    visible.value = false
    // After posting, the new activity opens and PostAdd is popped inclusively, so going back from
    // the activity skips the finished form. For example, activity 5 appends "?activityId=5" to the
    // activity route.
    Post({ navController.navigate(Screen.Activity.route + "?activityId=$it") { popUpTo(Screen.PostAdd.route) { inclusive = true } } }) {
        navController.popBackStack()
    }
}

@Composable
fun AnimatedContentScope.ImportFileScreen(visible: MutableState<Boolean>, navController: NavHostController) {
    ImportFileDestination(visible, navController)(this, entry)
}

@Composable
fun AnimatedContentScope.ManualAddScreen(visible: MutableState<Boolean>, navController: NavHostController) {
    ManualAddDestination(visible, navController)(this, entry)
}

@Composable
fun AnimatedContentScope.NotificationsScreen(visible: MutableState<Boolean>, navController: NavHostController) {
    NotificationsDestination(visible, navController)(this, entry)
}

@Composable
fun SettingsScreen(visible: MutableState<Boolean>, navController: NavHostController) {
    // Each settings entry is a helper action bound to navController, and the back action pops
    // Settings.
    Settings(
        editAthlete = EditAthleteAction(navController),
        editEquipment = EquipmentListSettingsAction(navController),
        listEquipment = EquipmentListSettingsAction(navController),
        privacySettings = PrivacySettingsAction(navController)
    ) { navController.popBackStack() }
}

@Composable
fun OSMapScreen(visible: MutableState<Boolean>, navController: NavHostController) {
    // The title falls back to "None", and a missing or non-numeric distance falls back to null;
    // the activity id goes through intArg.
    val args = entry.arguments
    OSMap(
        intArg("activityId"),
        args?.getString("title") ?: "None",
        args?.getString("distance")?.toFloatOrNull()
    ) { navController.popBackStack() }
}

/**
 * Maps every link on an activity to a route. Ids are written into query strings, and the map route
 * also carries the title and distance as text, which OSMapScreen reads back.
 */
@Composable
fun ActivityScreen(visible: MutableState<Boolean>, viewModel: MainViewModel, navController: NavHostController) {
    ShowActivity(
        intArg("activityId"),
        showAthlete = navController::showAthlete,
        showPhotos = { athleteId, activityId, start ->
            navController.navigate("${Screen.Photo.route}?athleteId=$athleteId&activityId=$activityId&startPhoto=$start")
        },
        showMap = { title, id, distance ->
            navController.navigate("${Screen.OSMap.route}?activityId=$id&title=$title&distance=$distance")
        },
        editActivity = { navController.navigate("${Screen.EditActivity.route}?activityId=$it") },
        showSegment = navController::showSegment,
        viewModel = viewModel
    ) { navController.popBackStack() }
}

@Composable
fun EditActivityScreen(visible: MutableState<Boolean>, navController: NavHostController) {
    // Opening the main screen goes through NavigateToDash, and the back action pops the editor.
    EditActivity(intArg("activityId"), openMain = NavigateToDash(navController)) { navController.popBackStack() }
}

@Composable
fun ChallengesScreen(visible: MutableState<Boolean>, navController: NavHostController) {
    Challenges(navController::showChallenge) { navController.popBackStack() }
}

@Composable
fun ChallengeScreen(visible: MutableState<Boolean>, navController: NavHostController) {
    // A missing or non-numeric challengeId becomes null, and Challenge then calls its back
    // callback at once, popping this destination.
    Challenge(intArg("challengeId")) { navController.popBackStack() }
}

@Composable
fun SegmentScreen(visible: MutableState<Boolean>, navController: NavHostController) {
    Segment(intArg("segmentId"), openActivity = NavigateToActivityById(navController)) { navController.popBackStack() }
}

@Composable
fun AthleteScreen(visible: MutableState<Boolean>, navController: NavHostController) {
    // Editing the athlete uses the same EditAthleteAction helper that SettingsScreen passes.
    Athlete(
        intArg("athleteId"),
        showActivity = NavigateToActivityById(navController),
        showAthlete = navController::showAthlete,
        editAthlete = EditAthleteAction(navController),
        showChallenge = navController::showChallenge,
        showSegment = navController::showSegment
    ) { navController.popBackStack() }
}

@Composable
fun EditAthleteScreen(visible: MutableState<Boolean>, navController: NavHostController) {
    EditAthlete { navController.popBackStack() }
}

@Composable
fun TrackScreen(visible: MutableState<Boolean>, navController: NavHostController) {
    Track(
        intArg("trackId"),
        showActivity = NavigateToActivityById(navController),
        editTrack = NavigateToEditTrack(navController)
    ) { navController.popBackStack() }
}

@Composable
fun EditTrackScreen(visible: MutableState<Boolean>, navController: NavHostController) {
    // openTrack is the only action here that is built with the visible flag.
    EditTrack(
        intArg("trackId"),
        openTrack = NavigateToTrack(visible, navController),
        showActivity = NavigateToActivityById(navController),
        openProfile = ProfileAction(navController)
    ) { navController.popBackStack() }
}

@Composable
fun AthletesScreen(visible: MutableState<Boolean>, navController: NavHostController) {
    Athletes(navController::showAthlete) { navController.popBackStack() }
}

@Composable
fun PhotoScreen(visible: MutableState<Boolean>, navController: NavHostController) {
    // Each of the three ids is parsed separately, so any one of them can be null on its own.
    Photos(intArg("athleteId"), intArg("activityId"), intArg("startPhoto")) { navController.popBackStack() }
}

/** Sign-in: MainViewModel.login with its progress and message; back to where it was opened once a token is stored. */
@Composable
fun LoginScreen(viewModel: MainViewModel, allSettings: SettingsData, navController: NavHostController) {
    // The effect exists only while the token is non-empty and is keyed on Unit, so later
    // recompositions with the token still set do not pop again.
    if (allSettings.token != "") LaunchedEffect(Unit) { navController.popBackStack() }
    // Progress and the response code are read from view-model state, so this screen recomposes as
    // login proceeds.
    Login(
        loadingProgressBar = viewModel.progressBar.value,
        loadingResponse = viewModel.loadingResponse.intValue,
        onclickLogin = { email, password -> viewModel.login(email, password) },
        onRegistration = { navController.navigate(Screen.Registration.route) }
    )
}
