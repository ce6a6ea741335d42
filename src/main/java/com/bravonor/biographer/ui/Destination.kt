package com.bravonor.biographer.ui

/**
 * Internal, so the bottom bar in LifeStoryNavHost.kt can use it.
 */
internal data class Destination(
    val route: String,
    val label: String
)
