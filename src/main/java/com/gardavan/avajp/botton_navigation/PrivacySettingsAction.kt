/*
 * Callback that navigates the held controller to the PrivacySettings route whenever invoked.
 */
package com.gardavan.avajp.botton_navigation

import androidx.navigation.NavHostController

class PrivacySettingsAction(val navController: NavHostController) : () -> Unit {
    override fun invoke() {
        navController.navigate(Screen.PrivacySettings.route)
    }
}
