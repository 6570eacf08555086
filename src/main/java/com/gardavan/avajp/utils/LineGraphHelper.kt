package com.gardavan.avajp.utils

import android.graphics.Paint
import android.util.Log

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PointMode
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.gardavan.avajp.ui.theme.avaMain
import com.gardavan.avajp.ui.theme.avaRed

import java.util.Locale

import kotlin.math.ceil
import kotlin.math.roundToInt

/** Provides helper methods to draw a line graph using Compose
 *
 *@param scope the DrawScope(Canvas) that will be used to draw the line graph
 *@param yAxisData list containing data points for the y-axis
 *@param chartData ChartElevation object used to provide axis ranges and the distance
 */
internal class LineGraphHelper constructor(
    private val scope: DrawScope,
    private val yAxisData: List<Number>,
    private val chartData: ChartElevation,
) {

    //Metrics created initially stored for drawing operations
    internal val metrics: LineGraphMetrics = buildMetrics(scope)

    //Build Metric class using the provided DrawScope and  y-axis values
    private fun buildMetrics(drawScope: DrawScope): LineGraphMetrics {
        val yAxisPadding: Dp = 0.dp
        val xAxisPadding: Dp = 0.dp


        val offsetList = mutableListOf<Offset>()

        //Size of the drawing area
        val gridHeight = drawScope.size.height - (with(drawScope) { xAxisPadding.toPx() })
        val gridWidth = drawScope.size.width
        val columnCount = yAxisData.size

        // Find the absolute max y-axis value
        val maxValueY: Number = getAbsoluteMax(yAxisData)


        //List of labels used for the y-axis
        val yAxisLabels = mutableListOf<String>()
        var yAxisStep: Float = maxValueY.toInt().toFloat() / columnCount.toFloat()

        //Find how many units we have between
        var yAxisStepPerUnit = 1
        // The span is truncated to Int. For example, min 120.4 and max 345.9 give 225, which
        // selects a label step of 100. Because yRange is an Int, the branches leave no gaps, and a
        // negative span takes the first branch.
        val yRange: Int = (chartData.max - chartData.min).toInt()
        if (yRange < 10) {
            yAxisStepPerUnit = 1  // Если диапазон меньше 10 делення по единице

        } else if (yRange in 10..199) {

            yAxisStepPerUnit = 10  // Если диапазон между 10 и 199 то делим по 10
        } else if (yRange in 200..1000) {
            yAxisStepPerUnit = 100// Если диапазон между 200 и 1000 то делим по 100

        } else {
            yAxisStepPerUnit = 1000
        }

        //finds the range of our y values

        val maxYAxis: Int = ceil(chartData.max).toInt()
        // Labels run from ceil(max) down toward the truncated min. For example, 345.9 and 120.4
        // give "346", "246", "146", so the lowest label can sit above min.
        val minYAxis: Int = chartData.min.toInt()


        //create our list of y-axis values based on yRange From above
        for (i in maxYAxis downTo minYAxis step yAxisStepPerUnit) {
            yAxisLabels.add(i.toString())
        }

        //Calculate how much space we give each column'
        val columnWidth = (gridWidth - with(drawScope) { yAxisPadding.toPx() }) / (columnCount - 1)

        //Column height or max distance from (0,0)
        val columnHeightPerValue = gridHeight / columnCount.toFloat()

        //Multiply item value by this factor to generate offset value for that point; a flat line
        // has no span and is drawn along the top
        val pointMultiplier: Float = if (chartData.max > chartData.min) gridHeight / (chartData.max - chartData.min) else 0f

        offsetList.clear()

        // With y = 0 at chartData.max and gridHeight at chartData.min, values outside that range
        // land outside the grid. For example, max 346, min 120 and height 452 give a multiplier of
        // 2, so the value 233 maps to y 226.
        for (i in 0 until columnCount) {
            offsetList.add(
                Offset(
                    columnWidth * i + with(drawScope) { yAxisPadding.toPx() },
                    (chartData.max - yAxisData[i].toFloat()) * pointMultiplier
                )
            )
        }


        //Number of points per x-axis division, only logged
        val stepOnX =  ceil(columnCount.toDouble() / 10).toInt()

        val xAxisLabels = mutableListOf<String>()

        // Шаг по оси Х
        val xAxisStep = chartData.distance / 10

        Log.d("xyz","Dist: ${chartData.distance}, yDiap: $yRange, step: $yAxisStepPerUnit, distPoint: $stepOnX, min/max:${chartData.min}/${chartData.max}")
        for (i in 0..10) {
            // Eleven labels from 0 to the full distance. A distance of 12.0 gives "0.0", "1.2" …
            // "12.0". Locale.ROOT keeps a dot as the decimal separator on every device.
            val label = String.format(Locale.ROOT, "%.1f", xAxisStep*i)
            xAxisLabels.add(label)
        }





        return LineGraphMetrics(
            yAxisPadding,
            gridHeight,
            gridWidth,
            yAxisStep,
            xAxisStep,
            columnHeightPerValue,
            columnCount,
            yAxisData,
            xAxisLabels,
            yAxisLabels,
            offsetList,
            pointMultiplier
        )
    }

    //Iterate through the y values to find max
    private fun getAbsoluteMax(list: List<Number>): Number {
        // Compares rounded values but returns the original element, and the first one wins a tie.
        // For [2.6, 3.4, 3.2], all round to 3, so 2.6 is returned. An empty list gives 0.
        val iterator = list.iterator()
        // Если список пуст
        if (!iterator.hasNext()) return 0
        var max = iterator.next()
        if (iterator.hasNext()) {
            var m = max.toFloat().roundToInt()
            do {
                val e = iterator.next()
                val n = e.toFloat().roundToInt()
                if (m < n) {
                    max = e
                    m = n
                }
            } while (iterator.hasNext())
        }
        return max
    }

    //Draws a line on the provided DrawScope
    internal fun drawLine() {

        // maxPointsSize must not exceed offsetList.size, or subList throws. Polygon mode joins
        // consecutive points into one line.
        scope.drawPoints(
            points = metrics.offsetList.subList(0, metrics.maxPointsSize),
            pointMode = PointMode.Polygon,
            color = avaRed,
            strokeWidth = with(scope) { 3.dp.toPx() }
        )


    }

    /** Draws x and y axis grid lines on the DrawScope
     */
    internal fun drawGrid() {
        // X axis
        val xAxisWidth = (metrics.gridWidth / (metrics.xAxisLabels.size - 1))

        // With 11 labels this draws 10 vertical lines at 1/10 … 10/10 of the width, and none at x
        // = 0.
        repeat(metrics.xAxisLabels.size - 1) { //-1 to avoid going off the grid
            val x = (((it + 1) * xAxisWidth) + with(scope) { metrics.yAxisPadding.toPx() })
            Log.d("xyz","line ${it + 1}")
            scope.drawLine(
                color = Color.LightGray,
                start = Offset(x, 0f),
                end = Offset(x, metrics.gridHeight)
            )
        }

        // Y axis
        // Each line sits at the height of its label's value, as the points do.
        repeat(metrics.yAxisLabels.size) {
            val y = (chartData.max - metrics.yAxisLabels[it].toFloat()) * metrics.pointMultiplier
            scope.drawLine(
                color = Color.LightGray,
                start = Offset(with(scope) { metrics.yAxisPadding.toPx() }, y),
                end = Offset(metrics.gridWidth, y)
            )

        }
    }

    /** Draws x and y axis labels as text on the DrawScope
     *
     *@param textLabelColor the color chosen for the x-axis labels
     */
    internal fun drawTextLabelsOverXAndYAxis(textLabelColor: Color) {
        // X axis

        val xAxisWidth = (metrics.gridWidth / (metrics.xAxisLabels.size - 1))

        // Starts at 1, so "0.0" is not drawn. Each label is shifted left by the text size, and its
        // baseline sits 12sp below the canvas height.
        for (i in 1 until metrics.xAxisLabels.size) {

            val x = (i * xAxisWidth) - with(scope) { 12.sp.toPx() }

            scope.drawIntoCanvas {
                it.nativeCanvas.drawText(
                    metrics.xAxisLabels[i],
                    x,
                    scope.size.height + with(scope) { 12.sp.toPx() },
                    Paint().apply {
                        textAlign = Paint.Align.LEFT
                        textSize = with(scope) { 12.sp.toPx() }
                        color = textLabelColor.toArgb()
                    }
                )
            }
        }


        // Y axis
        for (i in 0 until metrics.yAxisLabels.size) {

            val y = (chartData.max - metrics.yAxisLabels[i].toFloat()) * metrics.pointMultiplier
            scope.drawIntoCanvas {
                it.nativeCanvas.drawText(
                    metrics.yAxisLabels[i],
                    0f, y,
                    Paint().apply {
                        // Centred on x = 0, so half of each label extends left of the canvas.
                        textAlign = Paint.Align.CENTER
                        textSize = with(scope) { 12.sp.toPx() }
                        color = avaMain.toArgb()
                    }
                )
            }
        }

    }


}
