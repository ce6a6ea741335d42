/*
 * Request body that carries the prompt used to generate a cover asset.
 */
package com.bravonor.biographer.network

data class GenerateCoverAssetRequest(
    val prompt: String
)
