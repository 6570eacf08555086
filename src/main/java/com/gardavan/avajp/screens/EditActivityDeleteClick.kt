package com.gardavan.avajp.screens

import androidx.compose.runtime.MutableState
import com.gardavan.avajp.MainViewModel

/** Shows the delete dialog unless a request is in progress or deletedResult is 2. */
class EditActivityDeleteClick(
    private val viewModel: MainViewModel,
    private val showDeleteDialog: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        // Taps do nothing while a request runs or deletedResult is 2, so the dialog stays closed
        // then.
        if (!viewModel.progressBar.value && viewModel.deletedResult.intValue != 2) {
            showDeleteDialog.value = true
        }
    }
}
