/*
 * Forwards each call to editAthlete; AthleteTopBarActions uses it for its edit button.
 */
package com.gardavan.avajp.screens

internal class AthleteEditClick(
    private val editAthlete: () -> Unit
) : () -> Unit {
    override operator fun invoke() {
        editAthlete()
    }
}
