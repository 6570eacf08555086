/*
 * Handler taking a Boolean that ignores its argument and flips the shared flag, so false becomes
 * true and true becomes false.
 */
package com.gardavan.avajp.screens

import androidx.compose.runtime.MutableState

internal class ImportFileToggleExpanded(expandedVisible: MutableState<Boolean>): Function1<Boolean, Unit> {

    private val expandedVisible: MutableState<Boolean> = expandedVisible

    override fun invoke(p1: Boolean) {
        expandedVisible.value = !expandedVisible.value
    }
}
