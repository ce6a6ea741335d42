/*
 * Carries an image id plus optional location fields that default to null.
 */
package com.bravonor.biographer.network

data class NoteImageUploadCompleteRequest(
    val imageId: String,
    val storageUri: String? = null,
    val bucket: String? = null,
    val objectPath: String? = null
)
