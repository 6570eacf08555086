/*
 * Navigates to the ManualAdd route with default options, as a no-argument function.
 */
package com.gardavan.avajp.botton_navigation

import androidx.navigation.NavHostController

internal class NavigateToManualAdd(
    private val navController: NavHostController,
) : () -> Unit {

    override fun invoke() {
        navController.navigate(Screen.ManualAdd.route)
    }
}
