/*
 * Submits a bound-book order with only name, city and country for shipping, then sets a status
 * message.
 */
package com.bravonor.biographer.viewmodel

internal suspend fun MainViewModel.orderBoundBookBody(
    shippingName: String,
    shippingCity: String,
    shippingCountry: String,
) {
    repository.orderBoundBook(
        shippingName = shippingName,
        shippingCity = shippingCity,
        shippingCountry = shippingCountry,
    )
    _status.value = "Bound-book order submitted"
}
