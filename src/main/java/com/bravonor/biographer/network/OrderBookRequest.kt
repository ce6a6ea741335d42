package com.bravonor.biographer.network

/**
 * format and shipping are free-form maps that default to empty. The Lulu order sends
 * preferredLanguageMode, printJob and deliveryAddress instead; null fields are left out of the JSON.
 */
data class OrderBookRequest(
    val manuscriptId: String? = null,
    val languageMode: String = "english",
    val format: Map<String, Any> = emptyMap(),
    val shipping: Map<String, Any> = emptyMap(),
    val preferredLanguageMode: String? = null,
    val printJob: Map<String, Any>? = null,
    val deliveryAddress: Map<String, Any?>? = null,
)
