/*
 * An (Int) -> Unit function object that ignores its argument and does nothing.
 */
package com.gardavan.avajp.screens

internal class AthleteEmptyIntCallback : (Int) -> Unit {
    override operator fun invoke(p0: Int) {
            }
}
