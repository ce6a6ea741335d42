/*
 * Deletes a note remotely, then updates the timeline and refreshes local state.
 */
package com.bravonor.biographer.data

import com.bravonor.biographer.network.TimelineRequest

internal suspend fun BiographerRepository.deleteNote(noteId: String) {
    api.deleteNote(noteId)
    api.updateTimeline(TimelineRequest())
    // A failure here is ignored, so the snapshot refresh below still runs.
    runCatching { refreshDraftsAfterStoryChange() }
    refreshRemoteSnapshot()
}
