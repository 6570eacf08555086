/*
 * Click handler that opens the delete dialog by setting shared state, ignoring clicks while the
 * view model's progress flag is true.
 */
package com.gardavan.avajp.screens

import androidx.compose.runtime.MutableState
import com.gardavan.avajp.MainViewModel

internal class OpenDeleteDialogClick(
    private val mainViewModel: MainViewModel,
    private val openDeleteDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        if (!mainViewModel.progressBar.value) {
            openDeleteDialog.value = true
        }
    }
}
