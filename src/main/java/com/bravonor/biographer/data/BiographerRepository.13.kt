package com.bravonor.biographer.data

import com.bravonor.biographer.db.BiographerDao
import com.bravonor.biographer.network.IndexResponse
import com.bravonor.biographer.network.RemoteManuscript
import com.bravonor.biographer.network.RemotePublishingOrder
import com.bravonor.biographer.network.TimelinePayload

class BiographerRepository(
    private val dao: BiographerDao,
) {
    /**
     * Publishing orders carry their own Result, so their failure can travel with the other data.
     */
    private data class SnapshotBundle(
        val timeline: TimelinePayload?,
        val index: IndexResponse,
        val manuscripts: List<RemoteManuscript>,
        val publishingOrders: Result<List<RemotePublishingOrder>>,
    )

    // Removes an event together with its dependent rows; optionally prunes orphans afterwards.
    private suspend fun deleteLocalEventCascade(eventId: String, pruneOrphans: Boolean) {
        /**
         * Dependent rows go first, so the event row is deleted last and no follow-up, link or
         * contradiction is left referring to it.
         */
        dao.deleteFollowupsByEventId(eventId)
        dao.deleteEventLinksByEventId(eventId)
        dao.deleteContradictionsByEventId(eventId)
        dao.deleteEventById(eventId)
        if (pruneOrphans) {
            dao.deleteOrphanEvents()
            dao.deleteOrphanContradictions()
        }
    }

    private companion object
}
