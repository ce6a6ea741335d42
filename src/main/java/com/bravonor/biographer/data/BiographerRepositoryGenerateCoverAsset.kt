/*
 * Trims the prompt, rejects a blank one with IllegalArgumentException, and sends it to the API in
 * a cover-asset generation request.
 */
package com.bravonor.biographer.data

import com.bravonor.biographer.network.GenerateCoverAssetRequest
import com.bravonor.biographer.network.RemoteCoverAsset

internal suspend fun BiographerRepository.generateCoverAsset(prompt: String): RemoteCoverAsset? {
    val normalizedPrompt = prompt.trim()
    require(normalizedPrompt.isNotBlank()) { "Prompt is required" }
    api.generateCoverAsset(GenerateCoverAssetRequest(prompt = normalizedPrompt))
    return null
}
