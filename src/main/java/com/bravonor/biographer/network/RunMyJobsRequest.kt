/*
 * Asks the server to run queued jobs, taking one unless told otherwise.
 */
package com.bravonor.biographer.network

data class RunMyJobsRequest(val limit: Int = 1)
