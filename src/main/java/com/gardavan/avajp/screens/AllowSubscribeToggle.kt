/*
 * Toggle callback that flips the held subscribe flag; the Boolean passed in is not read.
 */
package com.gardavan.avajp.screens

import androidx.compose.runtime.MutableState

internal class AllowSubscribeToggle(
    private val allowSubscribe: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(_enabled: Boolean) {
        allowSubscribe.value = !allowSubscribe.value
    }
}
