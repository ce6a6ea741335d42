/*
 * Wraps the returned manuscript versions as a non-null list of RemoteManuscript entries.
 */
package com.bravonor.biographer.network

data class ManuscriptsResponse(
    val versions: List<RemoteManuscript>,
)
