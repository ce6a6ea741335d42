/*
 * Reruns a note's cloud transcription via the repository and posts a status.
 */
package com.bravonor.biographer.viewmodel

internal suspend fun MainViewModel.rerunCloudTranscriptionBody(noteId: String) {
    repository.rerunCloudTranscription(noteId = noteId)
    _status.value = "Re-ran transcription for $noteId"
}
