package com.gardavan.avajp.screens

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

/** Draws a rounded-rect stroke in the given color behind the content. */
class EditActivityDrawBorder(
    private val strokeColor: Color,
    private val stroke: Stroke,
) : (DrawScope) -> Unit {

    override fun invoke(drawBehind: DrawScope) {
        // No size or corner radius is passed, so the stroke spans the whole draw area with zero
        // corner radius.
        drawBehind.drawRoundRect(
            color = strokeColor,
            style = stroke
        )
    }
}
