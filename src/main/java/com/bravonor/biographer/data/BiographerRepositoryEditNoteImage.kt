/*
 * Asks the API to edit a note image using a trimmed prompt and source image ID, then re-syncs the
 * note's images and returns that sync's result. A blank prompt or source ID throws
 * IllegalArgumentException before any request.
 */
package com.bravonor.biographer.data

import com.bravonor.biographer.network.EditNoteImageRequest

internal suspend fun BiographerRepository.editNoteImage(
    noteId: String,
    prompt: String,
    sourceImageId: String,
): Result<Unit> {
    val normalizedPrompt = prompt.trim()
    require(normalizedPrompt.isNotBlank()) { "Prompt is required" }
    require(sourceImageId.trim().isNotBlank()) { "Source image is required" }
    api.editNoteImage(
        noteId = noteId,
        req = EditNoteImageRequest(
            prompt = normalizedPrompt,
            sourceImageId = sourceImageId.trim(),
        ),
    )
    return syncNoteImages(noteId)
}
