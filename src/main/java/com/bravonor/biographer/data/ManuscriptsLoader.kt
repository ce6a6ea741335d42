/*
 * Fetches manuscripts from the repository's API and returns only the versions list from the
 * response.
 */
package com.bravonor.biographer.data

import com.bravonor.biographer.network.RemoteManuscript

class ManuscriptsLoader(
    private val repository: BiographerRepository,
) {
    suspend operator fun invoke(): List<RemoteManuscript> = repository.api.getManuscripts().versions
}
