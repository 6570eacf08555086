/*
 * Strokes a rounded-rectangle outline across a DrawScope, packaged as a function object so it can
 * be passed wherever a draw lambda is expected.
 */
package com.gardavan.avajp.screens

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

/**
 * strokeColor holds Color's packed ULong value, rebuilt into a Color on each draw.
 */
internal class DrawRoundedBorder(val strokeColor: ULong, private val stroke: Stroke) : (DrawScope) -> kotlin.Unit {
    override fun invoke(drawScope: DrawScope) {
        drawScope.drawRoundRect(
            color = Color(strokeColor),
            style = stroke,
        )
    }
}
