package com.bravonor.biographer.ui

/**
 * Private to this file; data class equality compares both title and detail.
 */
private data class QuickStartStep(
    val title: String,
    val detail: String
)
