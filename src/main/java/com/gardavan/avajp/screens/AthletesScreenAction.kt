/*
 * Wraps a navigation callback as a function object that forwards each call to it.
 */
package com.gardavan.avajp.screens

private class AthletesScreenAction(private val showAthletesScreen: () -> Unit) : (() -> Unit) {
    override fun invoke() {
        showAthletesScreen()
    }
}
