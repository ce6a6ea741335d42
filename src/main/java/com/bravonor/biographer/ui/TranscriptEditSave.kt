/*
 * Implements a callable that saves one transcript edit through the view model, then sets its ID to
 * false in editingIds. It sends currentDraft as fixed at construction, so a draft that changes
 * afterwards needs a new instance. The drafts entry is not removed.
 */
package com.bravonor.biographer.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.bravonor.biographer.db.TranscriptEntity
import com.bravonor.biographer.viewmodel.MainViewModel

internal class TranscriptEditSave(
    private val viewModel: MainViewModel,
    private val noteId: String,
    private val transcript: TranscriptEntity,
    private val currentDraft: String,
    private val editingIds: SnapshotStateMap<String, Boolean>,
) : () -> Unit {
    override fun invoke() {
        viewModel.saveTranscriptEdit(noteId, transcript.id, currentDraft)
        editingIds[transcript.id] = false
    }
}
