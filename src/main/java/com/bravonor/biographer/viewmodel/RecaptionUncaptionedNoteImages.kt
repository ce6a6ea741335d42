/*
 * Queues caption jobs for a note's uncaptioned images, then sets a status.
 */
package com.bravonor.biographer.viewmodel

internal suspend fun MainViewModel.recaptionUncaptionedNoteImagesBody(noteId: String) {
    repository.recaptionUncaptionedNoteImages(noteId)
    _status.value = "Caption jobs queued"
}
