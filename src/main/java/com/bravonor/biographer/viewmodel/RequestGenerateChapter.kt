/*
 * Private helper that enqueues chapter generation for a key through the repository.
 */
package com.bravonor.biographer.viewmodel

import com.bravonor.biographer.network.EnqueueJobResponse

private suspend fun MainViewModel.requestGenerateChapter(normalizedChapterKey: String): EnqueueJobResponse {
    return repository.generateChapter(normalizedChapterKey)
}
