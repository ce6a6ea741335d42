/*
 * Trims the job ID, rejects a blank one with IllegalArgumentException, then asks the API to cancel
 * it and returns its response map.
 */
package com.bravonor.biographer.data

import com.bravonor.biographer.network.EmptyBodyRequest

internal suspend fun BiographerRepository.cancelJob(jobId: String): Map<String, Any?> {
    val normalizedJobId = jobId.trim()
    require(normalizedJobId.isNotBlank()) { "Job ID is required" }
    return api.cancelJob(jobId = normalizedJobId, body = EmptyBodyRequest())
}
