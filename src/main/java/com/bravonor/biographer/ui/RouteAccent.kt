package com.bravonor.biographer.ui

import androidx.compose.ui.graphics.Color

/**
 * Instances are equal only when base, soft and glow all match.
 */
internal data class RouteAccent(
    val base: Color,
    val soft: Color,
    val glow: Color
)
