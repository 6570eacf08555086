package com.gardavan.avajp.botton_navigation

import androidx.navigation.NavHostController

internal class NavigateToActivityById(
    private val navController: NavHostController,
) : (Int) -> Unit {

    override fun invoke(activityId: Int) {
        // The id goes as a query argument; for example, 42 gives the Activity route plus
        // "?activityId=42".
        navController.navigate(Screen.Activity.route + "?activityId=$activityId")
    }
}
