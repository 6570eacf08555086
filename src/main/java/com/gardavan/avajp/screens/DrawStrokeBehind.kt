/*
 * Draws a rounded-rectangle outline in the given color and stroke style over the full draw scope,
 * as a DrawScope lambda.
 */
package com.gardavan.avajp.screens

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

class DrawStrokeBehind (
    private val strokeColor: Color,
    private val stroke: Stroke
) : Function1<DrawScope, Unit> {

    override fun invoke(drawScope: DrawScope) {
        drawScope.drawRoundRect(color = strokeColor, style = stroke)
    }
}
