/*
 * Draws the delete button's contents from view-model state: a spinner while deletion runs,
 * otherwise a red delete icon and its label. The same composition also acts on the deletion
 * result, either showing a toast or calling openMain. Instances are passed where a RowScope
 * content lambda is expected.
 */
package com.gardavan.avajp.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.gardavan.avajp.MainViewModel
import com.gardavan.avajp.R
import com.gardavan.avajp.ui.theme.avaRed

@Suppress("COMPOSE_APPLIER_CALL_MISMATCH")
internal class DeleteButtonContent(
    private val viewModel: MainViewModel,
    private val context: Context,
    private val openMain: () -> Unit,
) : @Composable (RowScope) -> Unit {

    @Composable
    override fun invoke(scope: RowScope) {
        /**
         * ProgressBar
         * Пока идёт удаление и deletedResult равно 2, показываем ProgressBar.
         * При deletedResult равно 0 переходим на главный экран, при deletedResult > 2
         * получаем и отображаем в Toast, что пошло не так.
         */
        if (viewModel.progressBar.value && viewModel.deletedResult.intValue == 2) {
            CircularProgressIndicator()
        } else {
            Icon(
                imageVector = Icons.Default.Delete,
                contentDescription = stringResource(id = R.string.button_delete_record),
                tint = avaRed,
            )
            Text(text = stringResource(id = R.string.button_delete_record))
        }
        if (!viewModel.progressBar.value && viewModel.deletedResult.intValue > 2) {
            // Here deletedResult is used as a string resource id, so any value above 2 must name
            // an existing string.
            Toast.makeText(
                context,
                stringResource(id = viewModel.deletedResult.intValue),
                Toast.LENGTH_SHORT
            ).show()
        } else if (viewModel.deletedResult.intValue == 0) {
            // This runs inside composition, so openMain is called again on each recomposition
            // while deletedResult stays 0.
            openMain()
        }
    }
}
