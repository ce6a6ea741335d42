package com.bravonor.biographer.viewmodel

internal class SyncNoteDetailAction(
    private val model: MainViewModel,
    private val noteId: String,
) {
    /**
     * Failures propagate to the caller; this action sets no status.
     */
    suspend fun execute() {
        model.repository.syncNoteDetail(noteId)
    }
}
