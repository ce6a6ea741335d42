package com.bravonor.biographer.network

/**
 * format and shipping are free-form maps that default to empty.
 */
data class OrderBookRequest(
    val manuscriptId: String? = null,
    val languageMode: String = "english",
    val format: Map<String, Any> = emptyMap(),
    val shipping: Map<String, Any> = emptyMap()
)
