/*
 * Navigates to the Settings route as a no-argument function.
 */
package com.gardavan.avajp.botton_navigation

import androidx.navigation.NavHostController

internal class NavigateToSettings(
    private val navController: NavHostController,
) : () -> Unit {

    override fun invoke() {
        navController.navigate(Screen.Settings.route) {
            // Entries above an existing Settings entry are popped before the new one is pushed.
            popUpTo(Screen.Settings.route) {}
        }
    }
}
