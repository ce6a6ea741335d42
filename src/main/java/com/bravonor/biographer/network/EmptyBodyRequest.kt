package com.bravonor.biographer.network

/** Request body carrying only a fixed placeholder field. */
data class EmptyBodyRequest(
    val noop: String = "noop"
)
