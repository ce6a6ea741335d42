/*
 * Fetches the index directly from the repository's API; any thrown exception reaches the caller.
 */
package com.bravonor.biographer.data

import com.bravonor.biographer.network.IndexResponse

class IndexLoader(
    private val repository: BiographerRepository,
) {
    suspend operator fun invoke(): IndexResponse = repository.api.getIndex()
}
