/*
 * Request body that asks for an image edit from a text prompt and a source image id.
 */
package com.bravonor.biographer.network

data class EditNoteImageRequest(
    val prompt: String,
    val sourceImageId: String
)
