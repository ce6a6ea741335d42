package com.bravonor.biographer.viewmodel

internal suspend fun MainViewModel.refreshCoverAssets() {
    val response = repository.getCoverAssets()
    // Replaces the whole list with the response rather than merging with earlier assets.
    _coverAssets.value = response.assets
    _status.value = "Cover assets updated"
}
