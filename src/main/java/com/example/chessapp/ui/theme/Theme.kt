/*
 * Shared colours, corner radius and the glass modifier, which clips before painting so the fill
 * stays inside the shape.
 */
package com.example.chessapp.ui.theme

import androidx.compose.foundation.background
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

val ChessGreen = Color(0xFF3A8F5C)
val panelBorder = Color.White.copy(alpha = 0.18f)
val uiCornerRadius = 20.dp

/** A dark translucent panel clipped to [shape]. */
fun Modifier.glass(shape: Shape) = clip(shape).background(Color(0xF01B2723))
