/*
 * Forwards each call to onClick; AthleteBackButton wraps its callback in this class.
 */
package com.gardavan.avajp.screens

internal class AthleteOnClick(
    private val onClick: () -> Unit
) : () -> Unit {
    override operator fun invoke() {
        onClick()
    }
}
