/*
 * Builds a callback that closes the duration dialog by setting showDurationDialog to false.
 */
package com.gardavan.avajp.screens

import androidx.compose.runtime.MutableState

fun dismissDurationDialog(showDurationDialog: MutableState<Boolean>): () -> Unit {
    return { showDurationDialog.value = false }
}
