/*
 * Toggle callback that flips the held notification flag; the Boolean passed in is not read.
 */
package com.gardavan.avajp.screens

import androidx.compose.runtime.MutableState

internal class AllowNotificationToggle(
    private val allowNotification: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(_enabled: Boolean) {
        allowNotification.value = !allowNotification.value
    }
}
