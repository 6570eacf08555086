/*
 * Fills a dropdown menu with one entry per string, each shown with its first character upper-cased
 * at 18 sp. The class is itself a composable ColumnScope lambda, so an instance can be passed
 * straight in as the menu's content. A click writes false into the shared expanded holder and
 * writes the entry's zero-based position into selected. The caller reads both holders to close the
 * menu and to show the choice.
 */
package com.gardavan.avajp.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

internal class DropFieldItemsContent(
    private val items: Array<String>,
    private val expanded: MutableState<Boolean>,
    private val selected: MutableState<Int>,
) : @Composable (
    ColumnScope
) -> Unit {

    @Composable
    override fun invoke(
        scope: ColumnScope,
    ) {
        // Each onClick needs its entry's position; copying the counter keeps every lambda from
        // seeing the final count.
        var index = 0
        items.forEach { itemName ->
            val indexCaptured = index
            DropdownMenuItem(text = {
                Text(
                    text = itemName.replaceFirstChar { firstChar -> firstChar.uppercase() },
                    fontSize = 18.sp
                )
            }, onClick = {
                with(expanded) {
                    // Collapse the menu, then store the chosen position in items, e.g. 1 for
                    // the second entry.
                    value = false
                }
                with(selected) {
                    value = indexCaptured
                }
            })
            index += 1
        }
    }
}
