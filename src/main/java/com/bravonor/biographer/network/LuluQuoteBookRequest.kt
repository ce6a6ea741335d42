/*
 * Carries the inputs for requesting a book quote.
 */
package com.bravonor.biographer.network

/**
 * Only shippingOption is required; quantity defaults to 1, and shipping maps keys to possibly null
 * values.
 */
data class LuluQuoteBookRequest(
    val manuscriptId: String? = null,
    val bookPresetId: String? = null,
    val podPackageId: String? = null,
    val quantity: Int = 1,
    val pageCount: Int? = null,
    val shippingOption: String,
    val currency: String? = null,
    val shipping: Map<String, Any?> = emptyMap()
)
