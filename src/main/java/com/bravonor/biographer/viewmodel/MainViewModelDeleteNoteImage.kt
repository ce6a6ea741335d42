/*
 * Deletes one image from a note, then sets a status message.
 */
package com.bravonor.biographer.viewmodel

internal suspend fun MainViewModel.deleteNoteImageBody(noteId: String, imageId: String) {
    repository.deleteNoteImage(noteId, imageId)
    _status.value = "Image deleted"
}
