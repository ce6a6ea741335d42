/*
 * Gson-mapped response that describes print-book ordering options: shipping levels, book presets,
 * selection dimensions, and pricing, currency and country-code settings. Each @SerializedName
 * annotation maps a snake_case JSON key to its camelCase property.
 */
package com.bravonor.biographer.network

import com.google.gson.annotations.SerializedName

/**
 * Kotlin callers must always pass provider because it has no default; the scalar settings default
 * to null and both lists default to empty.
 */
data class LuluBookOptionsResponse(
    val provider: String?,
    @SerializedName("global_shipping")
    val globalShipping: Boolean? = null,
    @SerializedName("client_markup_editable")
    val clientMarkupEditable: Boolean? = null,
    @SerializedName("pricing_mode")
    val pricingMode: String? = null,
    @SerializedName("country_code_format")
    val countryCodeFormat: String? = null,
    @SerializedName("currency_mode")
    val currencyMode: String? = null,
    @SerializedName("default_shipping_level")
    val defaultShippingLevel: String? = null,
    @SerializedName("shipping_levels")
    val shippingLevels: List<LuluShippingLevelOption> = emptyList(),
    @SerializedName("selection_dimensions")
    val selectionDimensions: LuluBookSelectionDimensions? = null,
    @SerializedName("book_presets")
    val bookPresets: List<LuluBookPresetOption> = emptyList(),
)
