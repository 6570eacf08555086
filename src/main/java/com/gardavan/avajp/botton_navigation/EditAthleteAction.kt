/*
 * Callback object that sends the given controller to the EditAthlete route when invoked.
 */
package com.gardavan.avajp.botton_navigation

import androidx.navigation.NavHostController

class EditAthleteAction(val navController: NavHostController) : () -> Unit {
    override fun invoke() {
        navController.navigate(Screen.EditAthlete.route)
    }
}
