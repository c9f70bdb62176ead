package com.quaritia.textrus

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

/** Placeholders for the Tabler icons that the bars and buttons show: one solid shape each, tinted
 *  by the Icon that draws it. */
object Ti {
    val close = icon("close", "M6,4 L12,10 L18,4 L20,6 L14,12 L20,18 L18,20 L12,14 L6,20 L4,18 L10,12 L4,6 Z")
    val photo = icon("photo", "M3,5 H21 V19 H3 Z")
    val info = icon("info", "M12,2 A10,10 0 1 1 12,22 A10,10 0 1 1 12,2 Z")
    val marquee = icon("marquee", "M4,4 H20 V20 H4 Z")
    val lasso = icon("lasso", "M12,3 L21,20 H3 Z")

    private fun icon(name: String, d: String) = ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f)
        .addPath(addPathNodes(d), fill = SolidColor(Color.Black)).build()
}
