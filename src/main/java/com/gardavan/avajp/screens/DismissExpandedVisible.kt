/*
 * Closes an expanded element by setting the shared visibility flag to false.
 */
package com.gardavan.avajp.screens

import androidx.compose.runtime.MutableState

class DismissExpandedVisible(private val expandedVisible: MutableState<Boolean>) :
    Function0<Unit> {
    override fun invoke() {
        expandedVisible.value = false
    }
}
