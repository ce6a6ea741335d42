/*
 * Deletes a timeline event through the repository, then sets a status message.
 */
package com.bravonor.biographer.viewmodel

internal suspend fun MainViewModel.deleteTimelineEventBody(eventId: String) {
    repository.deleteTimelineEvent(eventId)
    _status.value = "Deleted timeline item"
}
