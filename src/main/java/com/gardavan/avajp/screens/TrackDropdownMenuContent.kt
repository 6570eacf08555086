package com.gardavan.avajp.screens

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.gardavan.avajp.data.SettingsData
import com.gardavan.avajp.data.TrackItem

/**
 * Menu body for the track screen, supplied as a ColumnScope content lambda so DropdownMenu can
 * call it with its own receiver.
 */
internal class TrackDropdownMenuContent(
    private val editTrack: (Int) -> Unit,
    private val trackId: Int?,
    private val dirty: Int,
    private val showExportDialog: MutableState<Boolean>,
    private val showDropDownMenu: MutableState<Boolean>,
    private val trackInfo: State<TrackItem>,
    private val showDeleteDialog: MutableState<Boolean>,
    private val settings: State<SettingsData>,
    private val context: Context,
    private val onClick: () -> Unit,
    private val showActivity: (Int) -> Unit,
) : @Composable ColumnScope.() -> Unit {
    @Composable
    override fun invoke(p1: ColumnScope) {
        with(p1) {
            // Keyed on editTrack and trackId so the same action object survives recomposition and
            // is rebuilt only when either input changes.
            val editAction = remember(editTrack, trackId) { TrackEditAction(editTrack, trackId) }
            DropdownMenuItem(text = TrackMenuText3, onClick = editAction)
            // Only offered when a service token is configured
            if (trackSettings(settings).token != "") {
                DropdownMenuItem(text = TrackDropdownItemLabel(trackInfo), onClick = TrackDropdownItemClick(trackInfo, showDropDownMenu, context, onClick, showActivity))
            }
            val exportAction = remember(showExportDialog, showDropDownMenu) { TrackExportAction(showExportDialog, showDropDownMenu) }
            DropdownMenuItem(text = TrackMenuText4, onClick = exportAction)
            // Delete is offered only for a non-negative activityId.
            if (trackInfo.value.activityId >= 0) {
                val deleteAction = remember(showDropDownMenu, showDeleteDialog) { TrackDeleteAction(showDropDownMenu, showDeleteDialog) }
                DropdownMenuItem(text = TrackMenuText5, onClick = deleteAction)
            }
        }
    }
}
