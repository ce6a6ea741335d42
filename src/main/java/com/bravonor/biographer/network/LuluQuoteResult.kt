/*
 * Holds one print quote as parsed from JSON, where each SerializedName maps a snake_case key onto
 * its camelCase property. Money amounts are kept as strings rather than numbers. The markup
 * percentage is a Double, and the quantity and page count are Ints.
 */
package com.bravonor.biographer.network

import com.google.gson.annotations.SerializedName

/**
 * Most totals come as pairs, with tax excluded and with tax included, for the provider, line
 * items, shipping and fulfillment. Every field except warnings is nullable, so an absent key
 * leaves that field null. Warnings falls back to an empty list.
 */
data class LuluQuoteResult(
    @SerializedName("book_preset_id") val bookPresetId: String?,
    @SerializedName("book_preset_label") val bookPresetLabel: String?,
    @SerializedName("pod_package_id") val podPackageId: String?,
    val quantity: Int?,
    @SerializedName("page_count") val pageCount: Int?,
    @SerializedName("page_count_estimated") val pageCountEstimated: Boolean?,
    val currency: String?,
    @SerializedName("shipping_option") val shippingOption: String?,
    @SerializedName("provider_total_excl_tax") val providerTotalExclTax: String?,
    @SerializedName("provider_total_incl_tax") val providerTotalInclTax: String?,
    @SerializedName("provider_total_tax") val providerTotalTax: String?,
    @SerializedName("line_items_total_excl_tax") val lineItemsTotalExclTax: String?,
    @SerializedName("line_items_total_incl_tax") val lineItemsTotalInclTax: String?,
    @SerializedName("shipping_total_excl_tax") val shippingTotalExclTax: String?,
    @SerializedName("shipping_total_incl_tax") val shippingTotalInclTax: String?,
    @SerializedName("fulfillment_total_excl_tax") val fulfillmentTotalExclTax: String?,
    @SerializedName("fulfillment_total_incl_tax") val fulfillmentTotalInclTax: String?,
    @SerializedName("markup_pct") val markupPct: Double?,
    @SerializedName("markup_amount_excl_tax") val markupAmountExclTax: String?,
    @SerializedName("retail_total_customer") val retailTotalCustomer: String?,
    val warnings: List<String> = emptyList(),
)
