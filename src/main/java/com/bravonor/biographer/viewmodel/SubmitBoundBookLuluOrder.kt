package com.bravonor.biographer.viewmodel

/**
 * Places a print order, attaching the currently loaded quote as quoteSnapshot.
 */
internal suspend fun MainViewModel.orderBoundBookLuluBody(
    manuscriptId: String,
    bookPresetId: String,
    quantity: Int,
    shippingOption: String,
    shippingName: String,
    street1: String,
    street2: String,
    city: String,
    stateCode: String,
    postcode: String,
    countryCode: String,
    phoneNumber: String,
    email: String,
    pageCountOverride: Int?,
    coverDesign: Map<String, Any?>?,
) {
    // Snapshot of the quote currently shown, sent along with the order
    val quoteSnapshot = _luluBookQuote.value?.let {
        // Null when no quote has been loaded, so quoteSnapshot is then sent as null. The snapshot is
        // whatever quote was last stored, not a fresh quote for these arguments.
        mapOf(
            "pod_package_id" to it.podPackageId,
            "quantity" to it.quantity,
            "page_count" to it.pageCount,
            "page_count_estimated" to it.pageCountEstimated,
            "currency" to it.currency,
            "shipping_option" to it.shippingOption,
            "provider_total_excl_tax" to it.providerTotalExclTax,
            "provider_total_incl_tax" to it.providerTotalInclTax,
            "provider_total_tax" to it.providerTotalTax,
            "line_items_total_excl_tax" to it.lineItemsTotalExclTax,
            "line_items_total_incl_tax" to it.lineItemsTotalInclTax,
            "shipping_total_excl_tax" to it.shippingTotalExclTax,
            "shipping_total_incl_tax" to it.shippingTotalInclTax,
            "fulfillment_total_excl_tax" to it.fulfillmentTotalExclTax,
            "fulfillment_total_incl_tax" to it.fulfillmentTotalInclTax,
            "markup_pct" to it.markupPct,
            "markup_amount_excl_tax" to it.markupAmountExclTax,
            "retail_total_customer" to it.retailTotalCustomer,
            "warnings" to it.warnings,
        )
    }
    repository.orderBoundBookLulu(
        manuscriptId = manuscriptId,
        bookPresetId = bookPresetId,
        quantity = quantity,
        shippingOption = shippingOption,
        shippingName = shippingName,
        street1 = street1,
        street2 = street2,
        city = city,
        stateCode = stateCode,
        postcode = postcode,
        countryCode = countryCode,
        phoneNumber = phoneNumber,
        email = email,
        pageCountOverride = pageCountOverride,
        quoteSnapshot = quoteSnapshot,
        coverDesign = coverDesign,
    )
    // Only reached if orderBoundBookLulu returns without throwing.
    _status.value = "Print order submitted"
}
