/*
 * Wraps the timeline reply; timeline is null when the server omits it.
 */
package com.bravonor.biographer.network

data class TimelineResponse(
    val timeline: TimelinePayload?
)
