/*
 * Defaults onlyActive to true and limit to 100 when callers omit them.
 */
package com.bravonor.biographer.network

data class PollPublishingOrdersRequest(
    val onlyActive: Boolean = true,
    val limit: Int = 100
)
