/*
 * Fetches publishing orders from the API and returns just the orders list; runCatching turns any
 * thrown exception into a failed Result.
 */
package com.bravonor.biographer.data

import com.bravonor.biographer.network.RemotePublishingOrder

class PublishingOrdersLoader(
    private val repository: BiographerRepository,
) {
    suspend operator fun invoke(): Result<List<RemotePublishingOrder>> =
        runCatching { repository.api.getPublishingOrders().orders }
}
