/*
 * Loads print book options from the repository into view model state, either silently or with
 * progress, and keeps any current quote in line with the presets on offer.
 */
package com.bravonor.biographer.viewmodel

internal suspend fun refreshLuluBookOptionsBody(model: MainViewModel, silent: Boolean) {
    // A silent refresh shows no progress and ignores failures.
    if (silent) {
        runCatching { model.repository.getLuluBookOptions() }
            .onSuccess {
                model._luluBookOptions.value = it
                // On a silent success the status resets to Ready only when it mentions Lulu or
                // quote, so unrelated messages stay.
                if (model._status.value.contains("Lulu") || model._status.value.contains("quote")) {
                    model._status.value = "Ready"
                }
            }
        return
    }
    model.runWithProgress("Loading print book options...") {
        val options = model.repository.getLuluBookOptions()
        model._luluBookOptions.value = options
        // Drop the quote when its preset is no longer offered.
        val selectedBookPresetId = model._luluBookQuote.value?.bookPresetId
        // A quote whose preset id is null is kept.
        if (selectedBookPresetId != null && options.bookPresets.none { it.id == selectedBookPresetId }) {
            model._luluBookQuote.value = null
        }
        model._status.value = "Print options updated"
    }.onFailure {
        model._status.value = "Print options failed: ${it.message}"
    }
}
