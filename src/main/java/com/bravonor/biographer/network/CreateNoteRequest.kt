/*
 * Request body for a recorded note, giving its local file path, recording time, duration in
 * milliseconds and device locale; the note id is optional.
 */
package com.bravonor.biographer.network

data class CreateNoteRequest(
    val noteId: String? = null,
    val localFilePath: String,
    val recordedAt: String,
    val durationMs: Long,
    val deviceLocale: String
)
