package com.gardavan.avajp.botton_navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.gardavan.avajp.screens.SettingEquipments

/**
 * The content of the equipment list destination, called with the route's scope and entry.
 */
internal class SettingEquipmentsRoute(
    private val navController: NavHostController,
) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        SettingEquipments(onClick = { navController.popBackStack() })
    }
}
