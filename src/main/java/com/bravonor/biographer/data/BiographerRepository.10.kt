package com.bravonor.biographer.data

import android.util.Log
import com.bravonor.biographer.db.BiographerDao
import com.bravonor.biographer.db.EventEntity
import com.bravonor.biographer.db.ManuscriptVersionEntity
import com.bravonor.biographer.db.NoteEntity
import com.bravonor.biographer.db.PublishingOrderEntity
import com.bravonor.biographer.db.StoryEntity
import com.bravonor.biographer.network.BiographerApi
import kotlinx.coroutines.coroutineScope

class BiographerRepository(
    private val dao: BiographerDao,
    private val authSessionStore: AuthSessionStore,
    private val api: BiographerApi
) {
    // Replaces the local notes, events, people, places, manuscripts and publishing orders
    // with the remote snapshot. When the server has no notes, all local data is cleared.
    suspend fun refreshRemoteSnapshot() {
        withAuth {
            // Without a stored session, every row written below is tagged with the user id
            // "unknown_user".
            val currentUserId = authSessionStore.load()?.userId ?: "unknown_user"
            val remoteNotes = api.getNotes().notes
            // An empty note list clears everything and returns before any other endpoint is
            // called.
            if (remoteNotes.isEmpty()) {
                dao.deleteAllFollowups()
                dao.deleteAllEventLinks()
                dao.deleteAllEvents()
                dao.deleteAllEntities()
                dao.deleteAllTranscripts()
                dao.deleteAllManuscripts()
                dao.deleteAllPublishingOrders()
                dao.deleteAllNoteImages()
                dao.deleteAllNotes()
                return@withAuth
            }

            // The calls run one after another. Local writes start only after all of them return,
            // so a failure in any call except getPublishingOrders aborts the refresh with local
            // data untouched.
            val snapshot = coroutineScope {
                val timeline = api.getTimeline()
                val evidence = api.getEvidence()
                val followups = api.getFollowups()
                val index = api.getIndex()
                val manuscripts = api.getManuscripts()
                // Wrapped so that a failure here is kept in the bundle and handled at the end,
                // rather than aborting the whole refresh.
                val publishingOrders = runCatching { api.getPublishingOrders() }

                SnapshotBundle(
                    timeline = timeline,
                    evidence = evidence,
                    followups = followups,
                    index = index,
                    manuscripts = manuscripts,
                    publishingOrders = publishingOrders
                )
            }

            // Notes are only upserted, never cleared first, so a local note missing from the
            // remote list stays.
            remoteNotes.forEach { note ->
                dao.upsertNote(
                    NoteEntity(
                        noteId = note.id,
                        localAudioUri = note.localFilePath,
                        cloudAudioUrl = note.cloudAudioUrl,
                        recordedAt = note.recordedAt,
                        durationMs = note.durationMs,
                        deviceLocale = note.deviceLocale,
                        status = note.status,
                        createdAt = note.createdAt,
                        updatedAt = note.updatedAt
                    )
                )
            }

            // Events are replaced only when the timeline and its event list are non-null; an empty
            // list clears them, and a null keeps the local events.
            snapshot.timeline?.events?.let { events ->
                dao.deleteAllEvents()
                events.forEach { event ->
                    dao.upsertEvent(
                        EventEntity(
                            eventId = event.id,
                            userId = currentUserId,
                            title = event.title,
                            summary = event.description,
                            startDate = event.startDate,
                            ageStart = event.ageStart,
                            ageEnd = event.ageEnd,
                            confidenceLabel = event.confidence,
                            uncertaintyNote = event.uncertaintyNote,
                            status = event.status,
                            createdAt = event.createdAt,
                            updatedAt = event.updatedAt
                        )
                    )
                }
            }

            val index = snapshot.index
            // Entities are cleared on every refresh, so an index with no people and no places
            // leaves the table empty.
            dao.deleteAllEntities()
            index.people.forEach { person ->
                dao.upsertEntity(
                    StoryEntity(
                        entityId = person.id,
                        userId = currentUserId,
                        entityType = person.type,
                        canonicalName = person.canonicalName,
                        confidence = person.confidence,
                        createdAt = person.createdAt,
                        updatedAt = person.updatedAt
                    )
                )
            }
            // Places go into the same entity table as people, told apart by entityType.
            index.places.forEach { place ->
                dao.upsertEntity(
                    StoryEntity(
                        entityId = place.id,
                        userId = currentUserId,
                        entityType = place.type,
                        canonicalName = place.canonicalName,
                        confidence = place.confidence,
                        createdAt = place.createdAt,
                        updatedAt = place.updatedAt
                    )
                )
            }

            // Tone mode and cited event ids are not read from the remote manuscript; every synced
            // row gets the fixed values below.
            dao.deleteAllManuscripts()
            snapshot.manuscripts.forEach { manuscript ->
                dao.upsertManuscript(
                    ManuscriptVersionEntity(
                        manuscriptId = manuscript.id,
                        userId = currentUserId,
                        draftType = manuscript.draftType,
                        chapterKey = manuscript.chapterKey,
                        languageMode = manuscript.languageMode,
                        toneMode = "warm_reflective",
                        draftText = manuscript.contentMarkdown,
                        citedEventIdsJson = "[]",
                        savedAt = manuscript.createdAt
                    )
                )
            }

            // Local orders are cleared only when the fetch succeeded; on failure they stay as they
            // were and only a warning is logged.
            snapshot.publishingOrders.onSuccess { orders ->
                dao.deleteAllPublishingOrders()
                orders.forEach { order ->
                    dao.upsertPublishingOrder(
                        PublishingOrderEntity(
                            orderId = order.id,
                            userId = currentUserId,
                            orderType = order.orderType,
                            manuscriptId = order.manuscriptId,
                            status = order.status,
                            languageMode = order.languageMode,
                            formatJson = order.formatJson,
                            shippingJson = order.shippingJson,
                            voiceSampleUri = order.voiceSampleUri,
                            voiceConsent = order.voiceConsent,
                            providerName = order.providerName,
                            providerOrderId = order.providerOrderId,
                            providerStatus = order.providerStatus,
                            artifactUri = order.artifactUri,
                            errorText = order.errorText,
                            createdAt = order.createdAt,
                            updatedAt = order.updatedAt
                        )
                    )
                }
            }.onFailure { error ->
                Log.w("BiographerRepository", "Publishing orders sync skipped: ${error.message}")
            }
        }
    }

}
