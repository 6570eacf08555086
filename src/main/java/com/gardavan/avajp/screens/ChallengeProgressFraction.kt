/*
 * Turns a percentage into a fraction on each call: 45 gives 0.45.
 */
package com.gardavan.avajp.screens

internal class ChallengeProgressFraction (private val progress: Float): Function0<Float> {
    override fun invoke(): Float {
        return progress / 100
    }
}
