/*
 * Starts an edit of a note's source image from a prompt and sets a started status.
 */
package com.bravonor.biographer.viewmodel

internal suspend fun MainViewModel.editNoteImageBody(noteId: String, sourceImageId: String, prompt: String) {
    repository.editNoteImage(noteId = noteId, sourceImageId = sourceImageId, prompt = prompt)
    _status.value = "Image edit started"
}
