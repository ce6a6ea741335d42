package com.bravonor.biographer.network

/** Request body for the timeline call; carries only a placeholder field. */
data class TimelineRequest(
    val noop: String = "noop"
)
