/*
 * Wraps navigation to the Athletes route as a no-argument function for callers.
 */
package com.gardavan.avajp.botton_navigation

import androidx.navigation.NavHostController

internal class NavigateToAthletes(
    private val navController: NavHostController,
) : () -> Unit {

    override fun invoke() {
        navController.navigate(Screen.Athletes.route) {}
    }
}
