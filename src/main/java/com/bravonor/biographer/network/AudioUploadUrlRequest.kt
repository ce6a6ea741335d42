/*
 * Request body naming a note, with an optional file name.
 */
package com.bravonor.biographer.network

data class AudioUploadUrlRequest(
    val noteId: String,
    val fileName: String? = null,
)
