/*
 * Builds a callback that closes the date dialog by setting showDateDialog to false.
 */
package com.gardavan.avajp.screens

import androidx.compose.runtime.MutableState

fun dismissDateDialog(showDateDialog: MutableState<Boolean>): () -> Unit {
    return { showDateDialog.value = false }
}
