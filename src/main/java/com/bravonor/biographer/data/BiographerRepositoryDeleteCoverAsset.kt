/*
 * Deletes a cover asset by its trimmed ID; a blank ID throws IllegalArgumentException before any
 * request.
 */
package com.bravonor.biographer.data

internal suspend fun BiographerRepository.deleteCoverAsset(assetId: String): Map<String, Any?> {
    val normalized = assetId.trim()
    require(normalized.isNotBlank()) { "Asset ID is required" }
    return api.deleteCoverAsset(normalized)
}
