/*
 * Callback that pushes the Profile route onto the given controller's back stack on each call.
 */
package com.gardavan.avajp.botton_navigation

import androidx.navigation.NavHostController

class ProfileAction(private val navController: NavHostController) : () -> Unit {
    override fun invoke() {
        navController.navigate(Screen.Profile.route)
    }
}
