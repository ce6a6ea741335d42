package com.bravonor.biographer.viewmodel

/**
 * Returns the repository's map directly; values may be null.
 */
private suspend fun MainViewModel.exportJson(): Map<String, Any?> = repository.exportJson()
