package com.gardavan.avajp.botton_navigation

import androidx.navigation.NavHostController

internal class NavigateToActivityById(
    private val navController: NavHostController,
) : (Int) -> Unit {

    override fun invoke(p1: Int) {
        // The id goes as a query argument; for example, 42 gives the Actvity route plus
        // "?activityId=42".
        navController.navigate(Screen.Actvity.route + "?activityId=$p1")
    }
}
