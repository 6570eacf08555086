/*
 * Draws an elevation chart on a full-width Canvas 200 dp tall. On each draw pass a LineGraphHelper
 * is built from the draw scope and the data, and it draws the line, then the grid, then the text
 * labels; lineColor only colours the x-axis labels.
 */
package com.gardavan.avajp.utils

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.gardavan.avajp.ui.theme.avaMain

/**
 * A Composable that draws a line graph using the ChartElevation
 */
@Composable
fun EleChart(
    data: ChartElevation,
    modifier: Modifier,
    lineColor: Color = avaMain,
) {
    // Remembered across recompositions, then cleared and refilled with the latest point offsets on
    // every draw.
    val offsetList = remember { mutableListOf<Offset>() }

    // The helper is rebuilt inside onDraw because its metrics depend on the canvas size at draw
    // time.
    Canvas(
        modifier = modifier
            .fillMaxWidth()
            .height(200.dp),
        onDraw = {
            val lineGraphHelper = LineGraphHelper(
                this, data.points, data
            )
            offsetList.clear()
            offsetList.addAll(lineGraphHelper.metrics.offsetList)
            lineGraphHelper.drawLine()
            lineGraphHelper.drawGrid()
            lineGraphHelper.drawTextLabelsOverXAndYAxis(lineColor)
        }
    )
}
