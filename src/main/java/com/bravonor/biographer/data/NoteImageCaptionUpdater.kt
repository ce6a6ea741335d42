/*
 * Changes one image caption on a note through the API, then calls syncNoteImages and
 * refreshRemoteSnapshot, in that order.
 */
package com.bravonor.biographer.data

import com.bravonor.biographer.network.UpdateNoteImageCaptionRequest

internal class NoteImageCaptionUpdater(
    private val noteId: String,
    private val imageId: String,
    private val captionText: String,
    private val repository: BiographerRepository,
) {
    /**
     * Blank IDs or captions throw before any request is sent. Failures of the API call or of
     * syncNoteImages propagate as exceptions. Only a failure of the snapshot refresh is wrapped in
     * the returned Result.
     */
    suspend fun update(): Result<Unit> {
        val normalizedImageId = imageId.trim()
        val normalizedCaption = captionText.trim()
        require(normalizedImageId.isNotBlank()) { "Image ID is required" }
        require(normalizedCaption.isNotBlank()) { "Caption is required" }

        repository.api.updateNoteImageCaption(
            noteId = noteId,
            imageId = normalizedImageId,
            req = UpdateNoteImageCaptionRequest(captionText = normalizedCaption),
        )
        repository.syncNoteImages(noteId)

        return runCatching {
            repository.refreshRemoteSnapshot()
        }
    }
}
