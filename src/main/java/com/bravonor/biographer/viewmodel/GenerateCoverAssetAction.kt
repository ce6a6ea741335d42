/*
 * Generates a cover asset from the prompt, then refetches the whole asset list into view model
 * state before setting the status.
 */
package com.bravonor.biographer.viewmodel

internal class GenerateCoverAssetAction(
    private val viewModel: MainViewModel,
    private val prompt: String,
) {
    suspend fun run() {
        viewModel.repository.generateCoverAsset(prompt)
        viewModel._coverAssets.value = viewModel.repository.getCoverAssets().assets
        viewModel._status.value = "Cover asset generated"
    }
}
