/*
 * Trims a manual transcript edit, sends it to the API with the repository's preferred language
 * mode, then re-syncs the note detail and refreshes the remote snapshot.
 */
package com.bravonor.biographer.data

import com.bravonor.biographer.network.UpdateTranscriptRequest

/**
 * Saves manual transcript edits.
 */
internal class UpdateTranscriptTextAction(
    private val repository: BiographerRepository,
    private val noteId: String,
    private val transcriptId: String,
    private val cleanedTranscript: String,
) {
    /**
     * Blank input and API errors throw out of invoke; only the final snapshot refresh is reported
     * through the returned Result.
     */
    suspend operator fun invoke(): Result<Unit> {
        val normalizedTranscript = cleanedTranscript.trim()
        require(normalizedTranscript.isNotBlank()) { "Transcript cannot be blank." }

        repository.api.updateTranscript(
            noteId = noteId,
            transcriptId = transcriptId,
            req =
                UpdateTranscriptRequest(
                    cleanedTranscript = normalizedTranscript,
                    languageMode = repository.getPreferredLanguageMode(),
                ),
        )
        repository.syncNoteDetail(noteId)
        return runCatching {
            repository.refreshRemoteSnapshot()
        }
    }
}
