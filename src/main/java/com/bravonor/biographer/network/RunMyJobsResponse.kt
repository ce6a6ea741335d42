/*
 * Summarises a job run: processed count, worker id and per-job results, each defaulting when
 * absent.
 */
package com.bravonor.biographer.network

import com.google.gson.annotations.SerializedName

data class RunMyJobsResponse(
    val processed: Int = 0,
    @SerializedName("worker_id") val workerId: String? = null,
    val results: List<RunMyJobResult> = emptyList()
)
