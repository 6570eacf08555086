/*
 * Fills the sport dropdown with one item per entry from Sports.getSportListTitle. Each item shows
 * the capitalized title and a tick when its sportId matches the current sport. It also gets an
 * ImportFileSportItemClick handler built from the shared states.
 */
package com.gardavan.avajp.screens

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.gardavan.avajp.MainViewModel
import com.gardavan.avajp.R
import com.gardavan.avajp.utils.Sports

internal class ImportFileSportMenuContent(private val context: Context, private val expanded: MutableState<Boolean>, private val sport: MutableIntState, private val mainViewModel: MainViewModel, private val equipmentId: MutableIntState, private val equipmentName: MutableState<String>) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        // stringResource can only be called from composable code, so the placeholder text is
        // resolved here once. It is then handed to each non-composable click handler as a plain
        // string.
        val equipmentNoSelected = stringResource(R.string.equipment_no_selected)
        for (data in Sports.getSportListTitle(context)) {
            DropdownMenuItem(
                text = ImportFileCapitalizedText(data.title),
                onClick = ImportFileSportItemClick(
                    expanded,
                    sport,
                    data,
                    mainViewModel,
                    equipmentId,
                    equipmentName,
                    equipmentNoSelected
                ),
                leadingIcon = ImportFileCheckIcon(data.sportId, sport)
            )
        }
    }
}
