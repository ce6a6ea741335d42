package com.bravonor.biographer.network

import com.google.gson.annotations.SerializedName

// Cover asset row as returned by the cover endpoints.
data class RemoteCoverAsset(
    val id: String,
    @SerializedName("user_id") val userId: String,
    val kind: String,
    val status: String,
    val prompt: String?,
    @SerializedName("storage_uri") val storageUri: String?,
    @SerializedName("view_url") val viewUrl: String?,
    @SerializedName("model_name") val modelName: String?,
    @SerializedName("provider_request_id") val providerRequestId: String?,
    @SerializedName("error_text") val errorText: String?,
    @SerializedName("created_at") val createdAt: String,
    @SerializedName("updated_at") val updatedAt: String,
)
