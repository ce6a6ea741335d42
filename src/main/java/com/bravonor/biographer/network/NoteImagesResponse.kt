/*
 * Wraps a list of RemoteNoteImage values under the JSON key images.
 */
package com.bravonor.biographer.network

data class NoteImagesResponse(
    val images: List<RemoteNoteImage>
)
