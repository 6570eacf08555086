/*
 * Callback that closes a menu by writing false to expandedVisible; repeated calls leave it false.
 */
package com.gardavan.avajp.screens

import androidx.compose.runtime.MutableState

private class CollapseVisibleMenu(
    private val expandedVisible: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        expandedVisible.value = false
    }
}
