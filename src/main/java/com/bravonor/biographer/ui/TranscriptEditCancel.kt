/*
 * Implements a callable that ends editing of one transcript without saving. It removes the
 * transcript's entry from drafts and sets its ID to false in editingIds.
 */
package com.bravonor.biographer.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.bravonor.biographer.db.TranscriptEntity

internal class TranscriptEditCancel(
    private val drafts: SnapshotStateMap<String, String>,
    private val transcript: TranscriptEntity,
    private val editingIds: SnapshotStateMap<String, Boolean>,
) : () -> Unit {
    override fun invoke() {
        drafts.remove(transcript.id)
        editingIds[transcript.id] = false
    }
}
