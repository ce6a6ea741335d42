/*
 * Loads cover assets from the repository into _coverAssets; refreshCoverAssetsBody can do this
 * silently or under a progress message that reports failures in status.
 */
package com.bravonor.biographer.viewmodel

internal suspend fun MainViewModel.refreshCoverAssets() {
    _coverAssets.value = repository.getCoverAssets().assets
    _status.value = "Cover assets updated"
}

internal suspend fun refreshCoverAssetsBody(model: MainViewModel, silent: Boolean) {
    // A silent refresh shows no progress and ignores failures.
    if (silent) {
        runCatching { model.repository.getCoverAssets() }
            .onSuccess { model._coverAssets.value = it.assets }
        return
    }
    // A failed load never reaches the assignment, so the previous asset list stays.
    model.runWithProgress("Loading cover assets...") {
        model._coverAssets.value = model.repository.getCoverAssets().assets
    }.onFailure {
        model._status.value = "Cover assets failed: ${it.message}"
    }
}
