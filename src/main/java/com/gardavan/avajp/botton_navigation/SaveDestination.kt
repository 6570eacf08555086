/*
 * Shows the Save screen with the shared visible flag set to false, and sends its onClick to the
 * Record route.
 */
package com.gardavan.avajp.botton_navigation

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.gardavan.avajp.screens.Save

@Composable
internal fun SaveDestination(
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
    visible: MutableState<Boolean>,
    context: Context,
    navController: NavHostController
    ) {
    visible.value = false
    Save(
        context = context,
        onClick = {
            navController.navigate(Screen.Record.route) {
                // The inclusive pop removes an earlier Record entry first, so only one Record
                // screen sits on the back stack.
                popUpTo(Screen.Record.route) { inclusive = true }
            }
        }
    )
}
