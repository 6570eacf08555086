/*
 * Composable destination that sets a shared visibility flag to false and then shows the ManualAdd
 * screen. Its first callback opens the Activity route for the given id, so id 5 becomes the route
 * plus "?activityId=5", and its second pops the back stack.
 */
package com.gardavan.avajp.botton_navigation

import android.util.Log
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.gardavan.avajp.screens.ManualAdd

class ManualAddDestination (
    private val visible: MutableState<Boolean>,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        navBackStackEntry: NavBackStackEntry
    ) {
        visible.value = false

        ManualAdd(
            {
                    activityId ->
                navController.navigate(Screen.Activity.route + "?activityId=$activityId"){
                    // Runs while the navigation options are being built, before the navigation
                    // itself happens.
                    Log.d("nsv", "try go back POST")
                    popUpTo(Screen.Profile.route){
                        inclusive = true
                    }
                }
            }
        ) {
            navController.popBackStack()
        }
    }
}
