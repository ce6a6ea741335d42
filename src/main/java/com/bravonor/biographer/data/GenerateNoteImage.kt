/*
 * Requests an image for one note from a trimmed prompt, then returns the outcome of syncing that
 * note's images.
 */
package com.bravonor.biographer.data

import com.bravonor.biographer.network.GenerateNoteImageRequest

class GenerateNoteImage(
    private val noteId: String,
    private val repository: BiographerRepository,
    private val prompt: String,
) {
    suspend operator fun invoke(): Result<Unit> {
        val normalizedPrompt = prompt.trim()
        // A whitespace-only prompt throws IllegalArgumentException instead of yielding a failed
        // Result.
        require(normalizedPrompt.isNotBlank()) { "Prompt is required" }
        repository.api.generateNoteImage(noteId, GenerateNoteImageRequest(normalizedPrompt))
        return repository.syncNoteImages(noteId)
    }
}
