/*
 * Factory callable returning a new Compose integer state initialised to 0 on each call.
 */
package com.gardavan.avajp.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf

internal object ShowItemRecordId : () -> MutableIntState {
    override fun invoke(): MutableIntState {
        return mutableIntStateOf(0)
    }
}
