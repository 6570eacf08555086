/*
 * Builds dropdown entries from an array of sport names, each shown with its first letter
 * upper-cased at 18 sp. As a composable ColumnScope lambda, an instance serves directly as menu
 * content, and the scope parameter is never read. A click closes the menu through expanded and
 * writes the entry's zero-based index into sport. The stored value therefore indexes the same
 * items array, e.g. 2 for the third name.
 */
package com.gardavan.avajp.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

private class DropdownSportItemsContent(
    private val items: Array<String>,
    private val expanded: MutableState<Boolean>,
    private val sport: MutableState<Int>,
) : @Composable (
    ColumnScope
) -> Unit {

    @Composable
    override fun invoke(
        scope: ColumnScope,
    ) {
        // Each onClick needs its item's position; copying the counter keeps every lambda from
        // seeing the final count.
        var index = 0
        items.forEach { sportName ->
            val indexCaptured = index
            DropdownMenuItem(text = {
                Text(text = sportName
                    .replaceFirstChar { firstChar -> firstChar.uppercase() },
                    fontSize = 18.sp
                )
            }, onClick = {
                with(expanded) {
                    // Collapse the menu, then store the chosen position, e.g. 0 for the first
                    // entry.
                    value = false
                }
                with(sport) {
                    value = indexCaptured
                }
            })
            index += 1
        }
    }
}
