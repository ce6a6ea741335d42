/*
 * Updates one image's caption on a note through the repository, then posts a confirmation status.
 */
package com.bravonor.biographer.viewmodel

internal suspend fun MainViewModel.saveNoteImageCaptionBody(noteId: String, imageId: String, captionText: String) {
    repository.updateNoteImageCaption(
        noteId = noteId,
        imageId = imageId,
        captionText = captionText,
    )
    _status.value = "Image caption updated"
}
