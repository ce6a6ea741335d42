/*
 * Pairs a RemoteNoteImage with an AudioUploadUrlResponse, and either one may be null.
 */
package com.bravonor.biographer.network

data class NoteImageUploadUrlResponse(
    val image: RemoteNoteImage?,
    val upload: AudioUploadUrlResponse?
)
