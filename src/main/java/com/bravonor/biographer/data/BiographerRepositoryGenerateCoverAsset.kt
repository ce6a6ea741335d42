package com.bravonor.biographer.data

import com.bravonor.biographer.network.GenerateCoverAssetRequest

internal suspend fun BiographerRepository.generateCoverAsset(prompt: String): com.bravonor.biographer.network.RemoteCoverAsset? {
    val normalizedPrompt = prompt.trim()
    // Whitespace-only prompts throw before the request, which carries the trimmed prompt.
    require(normalizedPrompt.isNotBlank()) { "Prompt is required" }
    api.generateCoverAsset(GenerateCoverAssetRequest(prompt = normalizedPrompt))
    return null
}
