/*
 * Saves a finished recording as a note, sends it to the backend with any on-device transcript,
 * then pulls the note's detail back. The transcript draft is cleared only after all three
 * repository calls return.
 */
package com.bravonor.biographer.viewmodel

internal class OnRecordingBroadcastAction(
    private val viewModel: MainViewModel,
    private val filePath: String,
    private val recordedAt: String,
    private val durationMs: Long,
    private val onDeviceTranscript: String?,
) {
    suspend fun run() {
        val noteId = viewModel.repository.onRecordingFinished(filePath, recordedAt, durationMs)
        viewModel.repository.syncNoteToBackend(noteId, onDeviceTranscript)
        viewModel.repository.syncNoteDetail(noteId)
        viewModel._onDeviceTranscriptDraft.value = ""
        viewModel._status.value = "Saved note $noteId"
    }
}
