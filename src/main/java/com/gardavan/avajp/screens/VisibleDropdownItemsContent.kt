package com.gardavan.avajp.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

internal class VisibleDropdownItemsContent(
    private val visibleList: Array<String>,
    private val expandedVisible: MutableState<Boolean>,
    private val visible: MutableState<Int>,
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
        visibleList.forEach { visibleName ->
            val indexCaptured = index
            DropdownMenuItem(text = {
                Text(
                    text = visibleName.replaceFirstChar { firstChar -> firstChar.uppercase() },
                    fontSize = 18.sp
                )
            }, onClick = {
                with(expandedVisible) {
                    // Collapse the menu, then store the chosen position in visibleList, e.g. 1 for
                    // the second entry.
                    value = false
                }
                with(visible) {
                    value = indexCaptured
                }
            })
            index += 1
        }
    }
}
