/*
 * Describes one job record in a JSON payload, with Gson mapping snake_case keys such as job_type
 * and payload_json onto the properties below.
 */
package com.bravonor.biographer.network

import com.google.gson.annotations.SerializedName

/**
 * Kotlin defaults let code build a job from only id, jobType, status and the two timestamps;
 * payloadJson and resultJson hold JSON objects as string-keyed maps.
 */
data class RemoteJob(
    val id: String,
    @SerializedName("job_type") val jobType: String,
    val status: String,
    @SerializedName("payload_json") val payloadJson: Map<String, Any?> = emptyMap(),
    @SerializedName("result_json") val resultJson: Map<String, Any?>? = null,
    @SerializedName("error_text") val errorText: String? = null,
    @SerializedName("attempt_count") val attemptCount: Int = 0,
    @SerializedName("max_attempts") val maxAttempts: Int = 0,
    @SerializedName("run_at") val runAt: String? = null,
    @SerializedName("worker_id") val workerId: String? = null,
    @SerializedName("started_at") val startedAt: String? = null,
    @SerializedName("finished_at") val finishedAt: String? = null,
    @SerializedName("created_at") val createdAt: String,
    @SerializedName("updated_at") val updatedAt: String,
)
