package com.bravonor.biographer.ui

/**
 * Private at top level, so only code in this file can use it.
 */
private data class Destination(
    val route: String,
    val label: String
)
