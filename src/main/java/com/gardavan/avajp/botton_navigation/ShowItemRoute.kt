/*
 * Shows the ShowItem screen for the id stored in a shared IntRef and routes its callbacks through
 * the NavHostController.
 */
package com.gardavan.avajp.botton_navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.gardavan.avajp.screens.ShowItem
import kotlin.jvm.internal.Ref

internal class ShowItemRoute(
    private val openItemId: Ref.IntRef,
    private val navController: NavHostController,
) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The id is read on each composition; the close callback pops Profile and everything above
        // it.
        ShowItem(
            trackId = openItemId.element,
            openActivity = {
                navController.navigate(Screen.Activity.route + "?activityId=$it") {
                    // Set inside the options builder, which runs during navigate, so the shared
                    // ref already holds the new id.
                    openItemId.element = it
                    popUpTo(Screen.Profile.route) { inclusive = true }
                }
            },
            onClick = {
                navController.popBackStack(
                    Screen.Profile.route,
                    true
                )
            }

        )
    }
}
