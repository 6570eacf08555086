/*
 * Closes the sport dropdown by setting its shared expanded flag to false.
 */
package com.gardavan.avajp.screens

import androidx.compose.runtime.MutableState

private class CloseSportMenu(private val expandedSport: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        expandedSport.value = false
    }
}
