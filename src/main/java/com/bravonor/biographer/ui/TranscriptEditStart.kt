/*
 * Implements a callable that starts editing one transcript. It seeds drafts with the transcript's
 * cleanedTranscript, overwriting any earlier draft, then sets its ID to true in editingIds.
 */
package com.bravonor.biographer.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.bravonor.biographer.db.TranscriptEntity

internal class TranscriptEditStart(
    private val drafts: SnapshotStateMap<String, String>,
    private val transcript: TranscriptEntity,
    private val editingIds: SnapshotStateMap<String, Boolean>,
) : () -> Unit {
    override fun invoke() {
        drafts[transcript.id] = transcript.cleanedTranscript
        editingIds[transcript.id] = true
    }
}
