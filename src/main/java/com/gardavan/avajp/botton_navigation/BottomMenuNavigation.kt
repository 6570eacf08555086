/*
 * Builds the app's Compose navigation: a bottom bar with three tabs and the NavHost that maps
 * every route to its screen. NavigationGraph reads the progress, loading and settings state from
 * MainViewModel once per recomposition and passes the same values to each screen that needs them.
 * The shared visible flag is handed to BottomBar and to most screens, so those screens can show or
 * hide the bar. Tab taps and screen links all go through the one NavHostController, and the
 * highlighted tab follows whatever destination is on top of its back stack.
 */
package com.gardavan.avajp.botton_navigation

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.material3.NavigationBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.gardavan.avajp.MainViewModel
import com.gardavan.avajp.data.SettingsData

/**
 * Needs the same NavHostController that NavigationGraph hosts, or the tab highlighting and tab
 * navigation will not match the screen on display.
 */
@Composable
fun BottomBar(
    navController: NavHostController,
    visible: MutableState<Boolean>,
    modifier: Modifier = Modifier
) {
    // Only Main, Record and Profile get tabs, in this order; every other destination is reachable
    // only by navigating from a screen.
    val screens = listOf(
        Screen.Main,
        Screen.Record,
        Screen.Profile,
    )

    // The lambdas return the bar's full height, so it slides up from fully below its slot when
    // visible.value turns true and slides back down out of view when it turns false.
    AnimatedVisibility(
        visible = visible.value,
        enter = slideInVertically(initialOffsetY = { it }),
        exit = slideOutVertically(targetOffsetY = { it })
    ) {
        NavigationBar(
            modifier = modifier
        ) {
            BottomMenuItems(
                navController = navController,
                items = screens
            )
        }
    }
}


/** One NavigationBarItem per screen: its icon, its title, and a tap that goes to its route. */
@Composable
fun RowScope.BottomMenuItems(navController: NavHostController, items: List<Screen>) {
    // Collecting the back stack entry as state recomposes the items after every navigation, so the
    // selection moves on its own; while the stack is empty the route is null and no item is
    // selected.
    val route = navController.currentBackStackEntryAsState().value?.destination?.route
    items.forEach { screen ->
        NavigationBarItem(
            selected = route == screen.route,
            onClick = {
                navController.navigate(screen.route) {
                    // Clears every destination above Record but keeps Record itself, so tab
                    // switching never piles up a stack and Back from any tab lands on Record, the
                    // start destination.
                    popUpTo(Screen.Record.route)
                    // Tapping the tab that is already on top does not push a second copy of it.
                    launchSingleTop = true
                }
            },
            icon = { Icon(painterResource(screen.iconId), contentDescription = null) },
            label = { Text(stringResource(screen.stringId)) }
        )
    }
}

/**
 * context is passed only to RecordScreen and SaveScreen; the other screens get just the state they
 * use, plus the controller.
 */
@Composable
fun NavigationGraph(
    navController: NavHostController,
    visible: MutableState<Boolean>,
    viewModel: MainViewModel,
    context: Context
) {
    // Reading .value and .intValue here subscribes NavigationGraph to these states, so a change
    // recomposes the graph and the new snapshot reaches DashScreen and MainScreen.
    val progressBar = viewModel.progressBar.value
    val loadingResponse = viewModel.loadingResponse.intValue
    // Until the settings flow emits, screens receive a default SettingsData, so Dash, Main and
    // Login must cope with those defaults on first draw.
    val allSettings by viewModel.allSettings.collectAsState(initial = SettingsData())

    // Shared between two destinations: the callback given to ProfileScreen writes it and
    // ItemScreen reads it; it stays 0 until that callback runs and survives recomposition but not
    // removal of the graph from composition.
    var openItemId by remember { mutableIntStateOf(0) }

    // Record is the start destination, which is also the popUpTo target of the tab clicks.
    NavHost(
        navController = navController,
        startDestination = Screen.Record.route
    ) {
        composable(route = Screen.Record.route) { RecordScreen(visible, context, navController) }
        composable(route = Screen.Dash.route) {
            DashScreen(
                visible,
                allSettings,
                navController,
                progressBar,
                loadingResponse,
                viewModel
            )
        }
        composable(route = Screen.Main.route) {
            MainScreen(
                visible,
                allSettings,
                progressBar,
                loadingResponse,
                viewModel,
                navController
            )
        }
        composable(route = Screen.Login.route) {
            LoginScreen(viewModel, allSettings, navController)
        }
        composable(route = Screen.Registration.route) {
            RegistrationScreen(navController)
        }
        // Настройки меню Настройки
        composable(route = Screen.PrivacySettings.route) {
            PrivacySettingsScreen(
                navController
            )
        }
        composable(route = Screen.EquipmentListSettings.route) {
            EquipmentListSettingsScreen(
                navController
            )
        }
        // openItemId is passed by value, so ItemScreen shows whatever id was last set from
        // ProfileScreen, or 0 if none was.
        composable(route = Screen.Item.route) {
            ItemScreen(
                openItemId = openItemId,
                navController = navController
            )
        }

        // Записи
        composable(route = Screen.Profile.route) { ProfileScreen(visible, navController) { openItemId = it } }
        composable(route = Screen.Save.route) { SaveScreen(visible, context, navController) }
        composable(route = Screen.PostAdd.route) { PostAddScreen(visible, navController) }
        composable(route = Screen.ImportFile.route) { ImportFileScreen(visible, navController) }
        composable(route = Screen.ManualAdd.route) { ManualAddScreen(visible, navController) }
        /*
        * Настройки
        * */
        composable(route = Screen.Notifications.route) {
            NotificationsScreen(
                visible,
                navController
            )
        }
        composable(route = Screen.Settings.route) {
            SettingsScreen(
                visible,
                navController
            )
        }
        // OSM карта
        composable(
            route = "${Screen.OSMap.route}?activityId={activityId}&title={title}&distance={distance}",
            arguments = listOf(
                navArgument("activityId") {},
                navArgument("title") {},
                navArgument("distance") {}
            )
        ) {
            // The pattern declares three query arguments with empty builders, so each is typed as
            // a string; a caller builds a matching route such as OSMap's route followed by
            // ?activityId=5&title=Run&distance=10.
            OSMapScreen(visible, navController)
        }


        /*
        Действия
        * */
        // Действие посмотреть
        composable(
            route = "${Screen.Activity.route}?activityId={activityId}",
            arguments = listOf(navArgument("activityId") {})
        ) {
            // Only this destination, together with Dash and Main, receives the view model; its
            // activityId comes from the query part of the route.
            ActivityScreen(
                visible, viewModel, navController
            )
        }


        composable(
            route = "${Screen.EditActivity.route}?activityId={activityId}",
            arguments = listOf(navArgument("activityId") {})
        ) {
            EditActivityScreen(
                visible, navController
            )
        }

        composable(route = Screen.Challenges.route) {
            ChallengesScreen(
                visible, navController
            )
        }

        composable(
            route = "${Screen.Challenge.route}?challengeId={challengeId}",
            arguments = listOf(navArgument("challengeId") {})
        ) {
            ChallengeScreen(
                visible, navController
            )
        }

        composable(
            "${Screen.Segment.route}?segmentId={segmentId}",
            arguments = listOf(navArgument("segmentId") {})
        ) {
            SegmentScreen(
                visible, navController
            )
        }

        // Спортсмен
        composable(
            "${Screen.Athlete.route}?athleteId={athleteId}",
            arguments = listOf(navArgument("athleteId") {})
        ) {
            // athleteId arrives as a query argument, for example Athlete's route followed by
            // ?athleteId=7.
            AthleteScreen(
                visible, navController
            )
        }

        // Спортсмен
        composable(route = Screen.EditAthlete.route) {
            EditAthleteScreen(
                visible, navController
            )
        }



        // Трек
        composable(
            "${Screen.Track.route}?trackId={trackId}",
            arguments = listOf(navArgument("trackId") {})
        ) {
            TrackScreen(
                visible, navController
            )
        }
        // Редактировать трек
        composable(
            "${Screen.EditTrack.route}?trackId={trackId}",
            arguments = listOf(navArgument("trackId") {})
        ) {
            EditTrackScreen(
                visible, navController
            )
        }

        // Спортсмены
        composable(route = Screen.Athletes.route) {
            AthletesScreen(
                visible, navController
            )
        }

        // Фото
        composable("${Screen.Photo.route}?athleteId={athleteId}&activityId={activityId}&startPhoto={startPhoto}",
            arguments = listOf(
                navArgument("athleteId") {},
                navArgument("activityId") {},
                navArgument("startPhoto") {},
            )) {
            // Photo's route needs athleteId, activityId and startPhoto together in its query
            // string, each typed as a string.
            PhotoScreen(
                visible, navController
            )
        }




    }
}
