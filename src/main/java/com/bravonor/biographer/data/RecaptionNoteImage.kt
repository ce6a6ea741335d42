package com.bravonor.biographer.data

import com.bravonor.biographer.network.EmptyBodyRequest

class RecaptionNoteImage(
    private val noteId: String,
    private val imageId: String,
    private val repository: BiographerRepository,
) {
    suspend operator fun invoke(): Result<Unit> {
        val normalizedImageId = imageId.trim()
        // A blank image ID throws before the request is made; noteId is passed through unchecked.
        require(normalizedImageId.isNotBlank()) { "Image ID is required" }
        repository.api.recaptionNoteImage(noteId, normalizedImageId, EmptyBodyRequest())
        // The image sync outcome is not checked; only a failed snapshot refresh is reported.
        repository.syncNoteImages(noteId)
        // Only refresh exceptions become a failed Result; errors from the recaption call itself
        // still propagate.
        return runCatching { repository.refreshRemoteSnapshot() }
    }
}
