/*
 * Wraps one non-null caption string for a note image.
 */
package com.bravonor.biographer.network

data class UpdateNoteImageCaptionRequest(val captionText: String)
