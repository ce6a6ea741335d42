/*
 * Returns the repository's JSON export as a map, unchanged.
 */
package com.bravonor.biographer.viewmodel

internal suspend fun MainViewModel.exportJsonBody(): Map<String, Any?> = repository.exportJson()
