/*
 * Fetches an order's audiobook download link, stores its URL as the pending external URL, and sets
 * a status naming the format and, when payment applies, the price.
 */
package com.bravonor.biographer.viewmodel

import java.util.Locale

internal suspend fun MainViewModel.prepareAudiobookDownload(orderId: String) {
    val data = repository.getPublishingOrderDownloadLink(orderId)
    _pendingExternalUrl.value = data.downloadUrl
    val cents = data.priceCents ?: 0
    val currency = data.currency ?: "USD"
    val formatLabel = (data.audioFormat ?: "mp3").uppercase(Locale.ROOT)
    // The price is shown only when payment is required and cents is above zero, so 1999 cents
    // reads "$19.99 USD".
    _status.value = if (data.paymentRequired == true && cents > 0) {
        "Opening $formatLabel audiobook download (${'$'}${String.format(Locale.ROOT, "%.2f", cents / 100.0)} $currency)"
    } else {
        "Opening free $formatLabel audiobook download"
    }
}
