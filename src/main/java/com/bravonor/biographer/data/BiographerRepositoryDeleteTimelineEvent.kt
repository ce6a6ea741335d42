/*
 * Deletes a timeline event by ID and returns the API's response map.
 */
package com.bravonor.biographer.data

internal suspend fun BiographerRepository.deleteTimelineEvent(eventId: String): Map<String, Any?> =
    api.deleteEvent(eventId)
