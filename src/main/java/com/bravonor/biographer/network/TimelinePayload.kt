/*
 * Holds timeline events plus untyped contradiction maps, both empty by default.
 */
package com.bravonor.biographer.network

data class TimelinePayload(
    val events: List<RemoteEvent> = emptyList(),
    val contradictions: List<Map<String, Any>> = emptyList()
)
