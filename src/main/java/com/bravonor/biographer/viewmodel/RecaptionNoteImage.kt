/*
 * Asks the repository to re-caption one note image, then sets a status.
 */
package com.bravonor.biographer.viewmodel

internal suspend fun MainViewModel.recaptionNoteImageBody(noteId: String, imageId: String) {
    repository.recaptionNoteImage(noteId, imageId)
    _status.value = "Image re-caption started"
}
