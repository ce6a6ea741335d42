/*
 * Starts the timeline, index, manuscripts and publishing-order loads concurrently in the caller's
 * scope and bundles their results into one snapshot.
 */
package com.bravonor.biographer.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal class RemoteSnapshotLoader(
    private val repository: BiographerRepository,
) {
    suspend fun load(scope: CoroutineScope): BiographerRepository.SnapshotBundle {
        val timelineDeferred = scope.async { TimelineLoader(repository)() }
        val indexDeferred = scope.async { IndexLoader(repository)() }
        val manuscriptsDeferred = scope.async { ManuscriptsLoader(repository)() }
        val publishingOrdersDeferred = scope.async { PublishingOrdersLoader(repository)() }

        // Each await rethrows its own loader's failure, so one failed load fails the whole bundle.
        // Awaiting in field order does not make the loads run one after another, since all four
        // were already started.
        return BiographerRepository.SnapshotBundle(
            timeline = timelineDeferred.await(),
            index = indexDeferred.await(),
            manuscripts = manuscriptsDeferred.await(),
            publishingOrders = publishingOrdersDeferred.await(),
        )
    }
}
