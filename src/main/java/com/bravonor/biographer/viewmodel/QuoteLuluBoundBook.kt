/*
 * Requests a print quote for a manuscript, book preset and shipping address from the repository,
 * then stores it in _luluBookQuote, where the print-order call later reads it as its quote
 * snapshot.
 */
package com.bravonor.biographer.viewmodel

internal suspend fun MainViewModel.quoteLuluBoundBookBody(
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
) {
    val response = repository.quoteLuluBoundBook(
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
    )
    // A missing catalog leaves the previously loaded book options in place instead of clearing
    // them.
    response.catalog?.let { _luluBookOptions.value = it }
    _luluBookQuote.value = response.quote
    _status.value = "Print quote updated"
}
