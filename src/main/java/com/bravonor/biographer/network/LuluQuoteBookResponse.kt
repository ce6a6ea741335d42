/*
 * Carries a quote reply: provider name, nullable quote, and optional catalog, null when omitted.
 */
package com.bravonor.biographer.network

data class LuluQuoteBookResponse(
    val provider: String?,
    val quote: LuluQuoteResult?,
    val catalog: LuluBookOptionsResponse? = null,
)
