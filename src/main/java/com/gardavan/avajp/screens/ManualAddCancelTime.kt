/*
 * Builds a callback that closes the time dialog by setting showTimeDialog to false.
 */
package com.gardavan.avajp.screens

import androidx.compose.runtime.MutableState

fun cancelTimeDialog(showTimeDialog: MutableState<Boolean>): () -> Unit {
    return { showTimeDialog.value = false }
}
