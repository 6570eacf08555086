/*
 * Handler that closes a dropdown by setting its shared expanded state to false.
 */
package com.gardavan.avajp.screens

import androidx.compose.runtime.MutableState

internal class ImportFileDismissVisible(expandedVisible: MutableState<Boolean>): Function0<Unit> {

    private val expandedVisible: MutableState<Boolean> = expandedVisible

    override fun invoke() {
        expandedVisible.value = false
    }
}
