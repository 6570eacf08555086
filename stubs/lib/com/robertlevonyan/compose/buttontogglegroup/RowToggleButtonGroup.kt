// Stand-in for compose-buttontogglegroup (not served here): a row of toggle buttons, one selected at a time.
package com.robertlevonyan.compose.buttontogglegroup

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

@Composable
fun RowToggleButtonGroup(
    modifier: Modifier,
    buttonCount: Int,
    primarySelection: Int,
    selectedColor: Color,
    unselectedColor: Color,
    selectedContentColor: Color,
    unselectedContentColor: Color,
    buttonTexts: Array<String>,
    buttonHeight: Dp,
    onButtonClick: (index: Int) -> Unit,
) {
    var selected by remember { mutableIntStateOf(primarySelection) }
    Row(modifier.clip(RoundedCornerShape(50))) {
        repeat(buttonCount) { index ->
            Box(
                Modifier
                    .weight(1f)
                    .height(buttonHeight)
                    .background(if (index == selected) selectedColor else unselectedColor)
                    .clickable {
                        selected = index
                        onButtonClick(index)
                    },
                contentAlignment = Alignment.Center
            ) {
                Text(buttonTexts[index], color = if (index == selected) selectedContentColor else unselectedContentColor)
            }
        }
    }
}
