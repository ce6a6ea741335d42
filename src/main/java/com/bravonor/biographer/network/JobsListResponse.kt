/*
 * Response wrapping a list of remote jobs, which is an empty list by default in the constructor.
 */
package com.bravonor.biographer.network

data class JobsListResponse(val jobs: List<RemoteJob> = emptyList())
