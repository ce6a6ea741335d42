/*
 * Request flags for recaptioning, defaulting to force off and includeFailed on.
 */
package com.bravonor.biographer.network

data class RecaptionUncaptionedImagesRequest(
    val force: Boolean = false,
    val includeFailed: Boolean = true,
)
