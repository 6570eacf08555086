/*
 * Shows the Profile screen as a destination: it sets the shared visible flag to true, then turns
 * each Profile callback into a navigation to a Screen route or into a helper built from
 * navController.
 */
package com.gardavan.avajp.botton_navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.gardavan.avajp.screens.Profile

@Composable
internal fun ProfileDestination(
scope: AnimatedContentScope,
entry: NavBackStackEntry,
visible: MutableState<Boolean>,
navController: NavHostController,
openItem: (Int) -> Unit
) {
    // This is written on every recomposition, so the flag stays true while this destination is
    // shown.
    visible.value = true

    Profile(
        openSettings = NavigateToSettings(navController),
        openLogin = { navController.navigate(Screen.Login.route) },
        openItem = { openItem(it); navController.navigate(Screen.Item.route) },
        showAthletesScreen = NavigateToAthletes(navController),
        editTrack = NavigateToEditTrack(navController),
        showNotifications = {
            navController.navigate(Screen.Notifications.route)
        },
        showAthlete = { athleteId: Int ->
            val athleteRoute = "${Screen.Athlete.route}?athleteId=$athleteId"
            navController.navigate(athleteRoute) {
                // For athleteId 7 the route ends in ?athleteId=7, and the inclusive pop drops an
                // earlier Athlete entry so athlete screens do not pile up on the back stack.
                popUpTo(Screen.Athlete.route) { inclusive = true }
            }
        },
        addPost = {
            navController.navigate(Screen.PostAdd.route) {}
        },
        importFile = {
            navController.navigate(Screen.ImportFile.route)
        },
        addManual = NavigateToManualAdd(navController),
        // Profile shows a local track (its Room id) on the track screen.
        showActivity = NavigateToTrack(visible, navController)
    )
}
