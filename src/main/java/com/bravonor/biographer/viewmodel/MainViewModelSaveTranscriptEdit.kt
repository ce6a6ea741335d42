/*
 * Saves an edited note transcript and confirms it in the status.
 */
package com.bravonor.biographer.viewmodel

internal suspend fun MainViewModel.saveTranscriptEditBody(
    noteId: String,
    transcriptId: String,
    cleanedTranscript: String,
) {
    // getOrThrow rethrows a failure, so the status update is skipped.
    repository.updateTranscriptText(
        noteId = noteId,
        transcriptId = transcriptId,
        cleanedTranscript = cleanedTranscript,
    ).getOrThrow()
    _status.value = "Transcript updated"
}
