package com.bravonor.biographer.ui

/**
 * Data class equality compares both title and detail.
 */
internal data class QuickStartStep(
    val title: String,
    val detail: String
)
