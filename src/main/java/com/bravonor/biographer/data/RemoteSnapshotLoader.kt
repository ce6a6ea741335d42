package com.bravonor.biographer.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal class RemoteSnapshotLoader(
    private val repository: BiographerRepository,
) {
    /**
     * All four requests start before any await, so they run concurrently; a failure in any load is
     * rethrown when its result is awaited.
     */
    suspend fun load(scope: CoroutineScope): BiographerRepository.SnapshotBundle {
        val timelineDeferred = scope.async { TimelineDeferred(repository)() }
        val indexDeferred = scope.async { IndexDeferred(repository)() }
        val manuscriptsDeferred = scope.async { ManuscriptsDeferred(repository)() }
        val publishingOrdersDeferred = scope.async { PublishingOrdersDeferred(repository)() }

        return BiographerRepository.SnapshotBundle(
            timeline = timelineDeferred.await(),
            index = indexDeferred.await(),
            manuscripts = manuscriptsDeferred.await(),
            publishingOrders = publishingOrdersDeferred.await(),
        )
    }
}
