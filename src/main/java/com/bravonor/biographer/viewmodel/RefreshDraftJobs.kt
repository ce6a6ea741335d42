/*
 * Syncs draft jobs and manuscripts through the view model, either silently or with progress and
 * status text.
 */
package com.bravonor.biographer.viewmodel

internal suspend fun refreshDraftJobsBody(model: MainViewModel, silent: Boolean) {
    // A silent refresh shows no progress and ignores failures.
    if (silent) {
        runCatching { model.syncJobsAndManuscripts() }
        return
    }
    model.runWithProgress("Refreshing draft jobs...") {
        model.syncJobsAndManuscripts()
        model._status.value = "Draft jobs refreshed"
    }.onFailure {
        // Errors reported through runWithProgress end up here, shown with the exception message.
        model._status.value = "Draft jobs failed: ${it.message}"
    }
}
