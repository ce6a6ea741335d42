package com.bravonor.biographer.network

// List of publishing orders.
data class PublishingOrdersResponse(
    val orders: List<RemotePublishingOrder>,
)
