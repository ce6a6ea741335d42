/*
 * Reloads the remote snapshot; the status becomes Synced only if that call returns.
 */
package com.bravonor.biographer.viewmodel

internal suspend fun refreshFromRemote(model: MainViewModel) {
    model.repository.refreshRemoteSnapshot()
    model._status.value = "Synced"
}
