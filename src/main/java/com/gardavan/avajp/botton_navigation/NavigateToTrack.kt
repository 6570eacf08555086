/*
 * Sets a shared visibility flag to false, then opens the Track route with the track id as a query
 * argument.
 */
package com.gardavan.avajp.botton_navigation

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

internal class NavigateToTrack(
    private val visible: MutableState<Boolean>,
    private val navController: NavHostController,
) : (Int) -> Unit {

    override fun invoke(trackId: Int) {
        // Composables reading this state recompose with false.
        visible.value = false
        navController.navigate(Screen.Track.route + "?trackId=$trackId") {}
    }
}
