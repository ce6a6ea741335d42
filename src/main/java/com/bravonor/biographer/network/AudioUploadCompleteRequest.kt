/*
 * Request body naming a note and, optionally, where its upload was stored.
 */
package com.bravonor.biographer.network

data class AudioUploadCompleteRequest(
    val noteId: String,
    val storageUri: String? = null,
    val bucket: String? = null,
    val objectPath: String? = null,
)
