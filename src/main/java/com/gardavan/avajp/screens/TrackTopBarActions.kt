/*
 * Draws the track screen's top bar actions: a menu button and the overflow menu it toggles. The
 * button is left out while deleting is true, and the toggle checks the same flag again, so the
 * menu cannot be opened during a delete. The dropdown itself stays composed and follows
 * showDropDownMenu. Every other constructor argument is passed on unchanged to the menu content.
 */
package com.gardavan.avajp.screens

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.gardavan.avajp.data.SettingsData
import com.gardavan.avajp.data.TrackItem

internal class TrackTopBarActions(
    private val deleting: MutableState<Boolean>,
    private val showDropDownMenu: MutableState<Boolean>,
    private val editTrack: (Int) -> Unit,
    private val trackId: Int?,
    private val dirty: Int,
    private val showExportDialog: MutableState<Boolean>,
    private val trackInfo: State<TrackItem>,
    private val showDeleteDialog: MutableState<Boolean>,
    private val settings: State<SettingsData>,
    private val context: Context,
    private val onClick: () -> Unit,
    private val showActivity: (Int) -> Unit,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(p1: RowScope) {
        with(p1) {
            if (!deleting.value) {
                val toggle = remember(deleting, showDropDownMenu) { TrackDropdownToggle(deleting, showDropDownMenu) }
                IconButton(onClick = toggle, content = TrackMenuIcon)
            }
            // The content object is rebuilt each time the menu content recomposes and is invoked
            // directly on the menu's ColumnScope; the dismiss handler is remembered per
            // showDropDownMenu state.
            DropdownMenu(expanded = showDropDownMenu.value, onDismissRequest = remember(showDropDownMenu) { DismissDropdown(showDropDownMenu) }, modifier = Modifier.padding(10.dp), content = { TrackDropdownMenuContent(editTrack = editTrack, trackId = trackId, dirty = dirty, showExportDialog = showExportDialog, showDropDownMenu = showDropDownMenu, trackInfo = trackInfo, showDeleteDialog = showDeleteDialog, settings = settings, context = context, onClick = onClick, showActivity = showActivity)(this) })
        }
    }
}

/**
 * Opens or closes the menu; no menu while the track is being deleted.
 */
internal class TrackDropdownToggle(
    private val deleting: MutableState<Boolean>,
    private val showDropDownMenu: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Reads deleting at click time rather than at composition, so a click that lands after
     * deletion has started is ignored.
     */
    override fun invoke() {
        if (!deleting.value) showDropDownMenu.value = !showDropDownMenu.value
    }
}

// Icon of the menu button
internal val TrackMenuIcon: @Composable () -> Unit = {
    Icon(Icons.Default.MoreVert, contentDescription = null)
}
