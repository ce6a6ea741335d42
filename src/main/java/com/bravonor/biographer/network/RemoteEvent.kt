/*
 * Describes one event record in a JSON payload, with Gson mapping each snake_case key named in
 * SerializedName onto its camelCase property.
 */
package com.bravonor.biographer.network

import com.google.gson.annotations.SerializedName

/**
 * Properties without SerializedName, such as id, title and confidence, use their own names as JSON
 * keys.
 */
data class RemoteEvent(
    val id: String,
    val title: String,
    val description: String,
    @SerializedName("start_date") val startDate: String?,
    @SerializedName("age_start") val ageStart: Int?,
    @SerializedName("age_end") val ageEnd: Int?,
    val confidence: Double,
    @SerializedName("uncertainty_note") val uncertaintyNote: String?,
    val status: String,
    @SerializedName("created_at") val createdAt: String,
    @SerializedName("updated_at") val updatedAt: String
)
