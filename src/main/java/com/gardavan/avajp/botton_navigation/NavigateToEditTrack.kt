/*
 * Opens the EditTrack route for a track id passed as a query argument.
 */
package com.gardavan.avajp.botton_navigation

import androidx.navigation.NavHostController

internal class NavigateToEditTrack(
    private val navController: NavHostController,
) : (Int) -> Unit {

    override fun invoke(trackId: Int) {
        // For example, 7 appends "?trackId=7".
        navController.navigate(Screen.EditTrack.route + "?trackId=$trackId") {}
    }
}
