/*
 * Saves a typed memory as a note, syncs it and its detail, then clears the draft.
 */
package com.bravonor.biographer.viewmodel

internal suspend fun MainViewModel.saveTypedNote(typedMemory: String) {
    val noteId = repository.onTypedMemorySaved(typedMemory)
    repository.syncNoteToBackend(noteId, typedMemory)
    repository.syncNoteDetail(noteId)
    _onDeviceTranscriptDraft.value = ""
    _status.value = "Saved typed note $noteId"
}
