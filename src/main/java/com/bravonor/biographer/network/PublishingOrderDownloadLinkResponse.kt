package com.bravonor.biographer.network

import com.google.gson.annotations.SerializedName

// Download link for a publishing order. JSON keys are snake_case,
// mapped via @SerializedName.
data class PublishingOrderDownloadLinkResponse(
    @SerializedName("order_id") val orderId: String,
    @SerializedName("order_type") val orderType: String?,
    @SerializedName("download_url") val downloadUrl: String,
    @SerializedName("expires_in_seconds") val expiresInSeconds: Int?,
    @SerializedName("price_cents") val priceCents: Int?,
    val currency: String?,
    @SerializedName("audio_format") val audioFormat: String?,
    @SerializedName("payment_required") val paymentRequired: Boolean? = null,
)
