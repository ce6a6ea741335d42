/*
 * Returns the timeline from the API response; its type allows null, so callers must handle a
 * missing timeline.
 */
package com.bravonor.biographer.data

import com.bravonor.biographer.network.TimelinePayload

class TimelineLoader(
    private val repository: BiographerRepository,
) {
    suspend operator fun invoke(): TimelinePayload? = repository.api.getTimeline().timeline
}
