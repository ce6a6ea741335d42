/*
 * Entity row whose snake_case JSON keys map to camelCase fields through @SerializedName, with both
 * timestamps kept as plain strings.
 */
package com.bravonor.biographer.network

import com.google.gson.annotations.SerializedName

data class RemoteEntity(
    val id: String,
    val type: String,
    @SerializedName("canonical_name")
    val canonicalName: String,
    val confidence: Double,
    @SerializedName("created_at")
    val createdAt: String,
    @SerializedName("updated_at")
    val updatedAt: String,
)
