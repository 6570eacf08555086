/*
 * Navigates to the Dash route as a no-argument function.
 */
package com.gardavan.avajp.botton_navigation

import androidx.navigation.NavHostController

internal class NavigateToDash(
    private val navController: NavHostController,
) : () -> Unit {

    override fun invoke() {
        navController.navigate(Screen.Dash.route) {
            // Inclusive, so Profile and every entry above it leave the back stack.
            popUpTo(Screen.Profile.route) { inclusive = true }
        }
    }
}
