package com.gardavan.avajp.botton_navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.gardavan.avajp.screens.SettingEquipments

/**
 * Implements the composable destination-content lambda type, so an instance can be passed as a
 * route's content.
 */
internal class SettingEquipmentsRoute(
    private val navController: NavHostController,
) : @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit {

    @Composable
    override fun invoke(p1: AnimatedContentScope, p2: NavBackStackEntry) {
        SettingEquipments(onBack = SettingEquipmentsNavigation(navController))
    }
}
