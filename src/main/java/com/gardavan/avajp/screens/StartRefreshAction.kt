/*
 * Marks a refresh as started by setting the shared refreshing state to true; nothing here sets it
 * back to false.
 */
package com.gardavan.avajp.screens

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Lambda

internal class StartRefreshAction(refreshing: MutableState<Boolean>) : Lambda<Unit>(0), () -> Unit {
    private val refreshing: MutableState<Boolean>

    init {
        this.refreshing = refreshing
    }

    override fun invoke() {
        refreshing.value = true
    }
}
