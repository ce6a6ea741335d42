/*
 * Implements a callable that stores each typed value in drafts under the transcript's ID,
 * replacing any earlier draft for that transcript.
 */
package com.bravonor.biographer.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.bravonor.biographer.db.TranscriptEntity

internal class TranscriptDraftUpdate(
    private val drafts: SnapshotStateMap<String, String>,
    private val transcript: TranscriptEntity,
) : (String) -> Unit {
    override fun invoke(value: String) {
        drafts[transcript.id] = value
    }
}
