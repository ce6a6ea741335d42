/*
 * Deletes a cover asset, then refetches all cover assets to replace _coverAssets.
 */
package com.bravonor.biographer.viewmodel

internal suspend fun MainViewModel.deleteCoverAssetBody(assetId: String) {
    repository.deleteCoverAsset(assetId)
    _coverAssets.value = repository.getCoverAssets().assets
    _status.value = "Cover asset deleted"
}
