/*
 * Holds one note record as received from the server, deserialized by Gson from snake_case JSON
 * keys into camelCase properties.
 */
package com.bravonor.biographer.network

import com.google.gson.annotations.SerializedName

/**
 * Only cloudAudioUrl is declared nullable; timestamps stay raw strings, and id and status match
 * JSON keys by their own names.
 */
data class RemoteNote(
    val id: String,
    @SerializedName("local_file_path")
    val localFilePath: String,
    @SerializedName("cloud_audio_url")
    val cloudAudioUrl: String?,
    @SerializedName("recorded_at")
    val recordedAt: String,
    @SerializedName("duration_ms")
    val durationMs: Long,
    @SerializedName("device_locale")
    val deviceLocale: String,
    val status: String,
    @SerializedName("created_at")
    val createdAt: String,
    @SerializedName("updated_at")
    val updatedAt: String
)
