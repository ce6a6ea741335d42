package com.bravonor.biographer.viewmodel

private suspend fun MainViewModel.editNoteImage(noteId: String, sourceImageId: String, prompt: String) {
    repository.editNoteImage(noteId, sourceImageId, prompt)
    // Set only after the repository call returns without throwing.
    _status.value = "Image edit started"
}
