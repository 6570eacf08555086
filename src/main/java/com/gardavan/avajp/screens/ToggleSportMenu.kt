/*
 * Flips the sport menu's expanded flag. The expanded value passed in is ignored.
 */
package com.gardavan.avajp.screens

import androidx.compose.runtime.MutableState

private class ToggleSportMenu(private val expandedSport: MutableState<Boolean>) : (Boolean) -> Unit {
    override fun invoke(expanded: Boolean) {
        expandedSport.value = !expandedSport.value
    }
}
