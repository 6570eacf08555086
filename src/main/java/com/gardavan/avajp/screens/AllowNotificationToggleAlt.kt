/*
 * Each call inverts the wrapped notification flag; the Boolean argument is ignored, so calls
 * toggle the state.
 */
package com.gardavan.avajp.screens

import androidx.compose.runtime.MutableState

private class AllowNotificationToggleAlt(listener: MutableState<Boolean>) : (Boolean) -> Unit {
    private val allowNotification = listener

    override fun invoke(p1: Boolean) {
        allowNotification.value = !allowNotification.value
    }
}
