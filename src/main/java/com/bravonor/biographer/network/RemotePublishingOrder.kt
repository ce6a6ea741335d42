/*
 * Holds one publishing order as Gson decodes it, mapping the server's snake_case JSON keys onto
 * camelCase properties; id and status use their own names.
 */
package com.bravonor.biographer.network

import com.google.gson.annotations.SerializedName

/**
 * Gson fills fields by reflection, so a missing key leaves even a non-nullable field such as
 * formatJson null; format and shipping stay raw JSON strings, timestamps unparsed.
 */
data class RemotePublishingOrder(
    val id: String,
    @SerializedName("order_type") val orderType: String,
    @SerializedName("manuscript_id") val manuscriptId: String?,
    val status: String,
    @SerializedName("language_mode") val languageMode: String,
    @SerializedName("format_json") val formatJson: String,
    @SerializedName("shipping_json") val shippingJson: String,
    @SerializedName("voice_sample_uri") val voiceSampleUri: String?,
    @SerializedName("voice_consent") val voiceConsent: Boolean,
    @SerializedName("provider_name") val providerName: String?,
    @SerializedName("provider_order_id") val providerOrderId: String?,
    @SerializedName("provider_status") val providerStatus: String?,
    @SerializedName("artifact_uri") val artifactUri: String?,
    @SerializedName("error_text") val errorText: String?,
    @SerializedName("created_at") val createdAt: String,
    @SerializedName("updated_at") val updatedAt: String
)
