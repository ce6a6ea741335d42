package com.bravonor.biographer.viewmodel

internal class SyncNoteDetailBlock(
    private val model: MainViewModel,
    private val noteId: String,
) {
    /**
     * Failures propagate to the caller; this block sets no status.
     */
    suspend fun execute() {
        model.repository.syncNoteDetail(noteId)
    }
}
