/*
 * Composable destination that sets a shared visibility flag to false and then shows the ImportFile
 * screen with two callbacks: the first opens the Activity route for the returned id, and the
 * second pops the back stack.
 */
package com.gardavan.avajp.botton_navigation

import android.util.Log
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.gardavan.avajp.screens.ImportFile

class ImportFileDestination (
    private val visible: MutableState<Boolean>,
    private val navController: NavHostController
){
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        navBackStackEntry: NavBackStackEntry
    ) {
        visible.value = false
        ImportFile(
            {
                    activityId ->
                navController.navigate(Screen.Activity.route + "?activityId=$activityId"){
                    // Pops every entry down to and including Profile, if Profile is on the stack,
                    // before Activity is pushed.
                    popUpTo(Screen.Profile.route){
                        inclusive = true
                    }
                }
            }
        ) {
            Log.d("nsv", "Back POST")
            navController.popBackStack()
        }
    }
}
