package com.bravonor.biographer.ui

import androidx.compose.ui.graphics.Color

/**
 * Private to this file; instances are equal only when base, soft and glow all match.
 */
private data class RouteAccent(
    val base: Color,
    val soft: Color,
    val glow: Color
)
