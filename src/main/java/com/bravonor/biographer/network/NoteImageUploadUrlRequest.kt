/*
 * Request body whose only field, an optional file name, defaults to null.
 */
package com.bravonor.biographer.network

data class NoteImageUploadUrlRequest(
    val fileName: String? = null
)
