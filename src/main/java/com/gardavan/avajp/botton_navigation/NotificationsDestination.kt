/*
 * Composable destination that sets a shared visibility flag to false and shows the Notifications
 * screen, giving it one callback per target type. Each of the first four callbacks adds the id to
 * its route as a query parameter, so athlete id 7 gives the Athlete route plus "?athleteId=7". The
 * last callback navigates to Profile.
 */
package com.gardavan.avajp.botton_navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.gardavan.avajp.screens.Notifications

class NotificationsDestination (
    private val visible: MutableState<Boolean>,
    private val navController: NavHostController
){
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        navBackStackEntry: NavBackStackEntry
    ) {
        visible.value = false
        Notifications(
            { activityId ->
                navController.navigate(Screen.Activity.route + "?activityId=$activityId")
            },
            { athleteId ->
                navController.navigate(Screen.Athlete.route + "?athleteId=$athleteId")
            },
            { challengeId ->
                navController.navigate(
                    Screen.Challenge.route + "?challengeId=$challengeId")
            },
            { segmentId ->
                navController.navigate(Screen.Segment.route + "?segmentId=$segmentId")
            }
        ) {
            // Pushes Profile onto the back stack instead of popping back, and sets no popUpTo
            // option.
            navController.navigate(Screen.Profile.route)
        }
    }
}
