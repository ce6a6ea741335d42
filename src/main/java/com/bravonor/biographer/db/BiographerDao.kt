/*
 * Declares the Room queries for the app's local store: notes, plus each note's transcripts,
 * follow-up rounds, images and links to timeline events, and also people, places, contradictions
 * between events, manuscript versions and publishing orders. Writes are suspend upserts, and each
 * delete touches a single table, matching one id, one parent note or event, or every row. Reads
 * are either suspend one-shot lookups or Flow streams that Room re-runs whenever the queried table
 * changes.
 */
package com.bravonor.biographer.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface BiographerDao {
    /**
     * REPLACE means saving a note whose id is already stored overwrites the whole row, so callers
     * must pass every field, not only the changed ones.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertNote(note: NoteEntity)

    @Query("SELECT * FROM notes WHERE id = :noteId LIMIT 1")
    suspend fun getNote(noteId: String): NoteEntity?

    @Query("SELECT * FROM notes ORDER BY createdAt DESC")
    fun observeNotes(): Flow<List<NoteEntity>>

    /**
     * Deletes only the note row; its transcripts, follow-ups, images and event links stay until
     * their own ByNoteId deletes run.
     */
    @Query("DELETE FROM notes WHERE id = :noteId")
    suspend fun deleteNoteById(noteId: String)

    @Query("DELETE FROM notes")
    suspend fun deleteAllNotes()

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertTranscript(transcript: TranscriptEntity)

    @Query("SELECT * FROM transcripts WHERE noteId = :noteId ORDER BY createdAt DESC")
    fun observeTranscripts(noteId: String): Flow<List<TranscriptEntity>>

    @Query("DELETE FROM transcripts WHERE noteId = :noteId")
    suspend fun deleteTranscriptsByNoteId(noteId: String)

    @Query("DELETE FROM transcripts")
    suspend fun deleteAllTranscripts()

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertFollowup(followup: FollowupEntity)

    @Query("SELECT * FROM followups WHERE noteId = :noteId ORDER BY roundOrder")
    fun observeFollowups(noteId: String): Flow<List<FollowupEntity>>

    @Query("DELETE FROM followups WHERE noteId = :noteId")
    suspend fun deleteFollowupsByNoteId(noteId: String)

    @Query("DELETE FROM followups WHERE eventId = :eventId")
    suspend fun deleteFollowupsByEventId(eventId: String)

    @Query("DELETE FROM followups")
    suspend fun deleteAllFollowups()

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertNoteImage(image: NoteImageEntity)

    /**
     * Images sort by sortOrder, and ties, such as two images both at 0, fall back to creation time
     * and then id, so the order stays stable between emissions.
     */
    @Query("SELECT * FROM note_images WHERE noteId = :noteId ORDER BY sortOrder ASC, createdAtEpochMillis ASC, id ASC")
    fun observeNoteImages(noteId: String): Flow<List<NoteImageEntity>>

    @Query("SELECT * FROM note_images ORDER BY createdAtEpochMillis ASC, id ASC")
    fun observeAllNoteImages(): Flow<List<NoteImageEntity>>

    @Query("SELECT * FROM note_images WHERE noteId = :noteId ORDER BY sortOrder ASC, createdAtEpochMillis ASC, id ASC")
    suspend fun getImagesForNote(noteId: String): List<NoteImageEntity>

    /**
     * Matches by image id only; an unknown id updates nothing and raises no error.
     */
    @Query("UPDATE note_images SET sortOrder = :sortOrder WHERE id = :imageId")
    suspend fun updateNoteImageSortOrder(imageId: String, sortOrder: Int)

    @Query("UPDATE note_images SET captionText = :captionText WHERE id = :imageId")
    suspend fun updateNoteImageCaption(imageId: String, captionText: String)

    @Query("DELETE FROM note_images WHERE noteId = :noteId")
    suspend fun deleteNoteImagesByNoteId(noteId: String)

    @Query("DELETE FROM note_images WHERE id = :imageId")
    suspend fun deleteNoteImageById(imageId: String)

    @Query("DELETE FROM note_images")
    suspend fun deleteAllNoteImages()

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertEntity(entity: StoryEntity)

    /**
     * People and places share the entities table and are told apart only by the literal type
     * value, so a row with any other type appears in neither list.
     */
    @Query("SELECT * FROM entities WHERE type = 'person' ORDER BY updatedAt DESC")
    fun observePeople(): Flow<List<StoryEntity>>

    @Query("SELECT * FROM entities WHERE type = 'place' ORDER BY updatedAt DESC")
    fun observePlaces(): Flow<List<StoryEntity>>

    @Query("DELETE FROM entities")
    suspend fun deleteAllEntities()

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertEvent(event: EventEntity)

    /**
     * Only events with status 'active' reach the timeline. startDate is text, so it sorts as a
     * string, and null start dates come first; events sharing a start date fall back to createdAt.
     */
    @Query("SELECT * FROM events WHERE status = 'active' ORDER BY startDate ASC, createdAt ASC")
    fun observeTimelineEvents(): Flow<List<EventEntity>>

    /**
     * Returns null when no note has a cloudAudioUrl.
     */
    @Query("SELECT * FROM notes WHERE cloudAudioUrl IS NOT NULL ORDER BY createdAt DESC LIMIT 1")
    suspend fun getLatestNoteWithCloudAudio(): NoteEntity?

    @Query("DELETE FROM events WHERE id NOT IN (SELECT DISTINCT eventId FROM event_links) AND id NOT IN (SELECT DISTINCT eventIdA FROM contradictions) AND id NOT IN (SELECT DISTINCT eventIdB FROM contradictions)")
    suspend fun deleteOrphanEvents()

    @Query("DELETE FROM events WHERE id = :eventId")
    suspend fun deleteEventById(eventId: String)

    @Query("DELETE FROM events")
    suspend fun deleteAllEvents()

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertEventLink(eventLink: EventLinkEntity)

    @Query("DELETE FROM event_links WHERE eventId = :eventId")
    suspend fun deleteEventLinksByEventId(eventId: String)

    @Query("DELETE FROM event_links WHERE noteId = :noteId")
    suspend fun deleteEventLinksByNoteId(noteId: String)

    @Query("DELETE FROM event_links")
    suspend fun deleteAllEventLinks()

    /**
     * Matches the event on either side, so every contradiction involving it is removed.
     */
    @Query("DELETE FROM contradictions WHERE eventIdA = :eventId OR eventIdB = :eventId")
    suspend fun deleteContradictionsByEventId(eventId: String)

    /**
     * Drops contradictions naming an event that no longer exists. deleteOrphanEvents keeps any
     * event still referenced by a link or contradiction, so an event's links and contradictions
     * must go first for that sweep to remove it.
     */
    @Query("DELETE FROM contradictions WHERE eventIdA NOT IN (SELECT DISTINCT id FROM events) OR eventIdB NOT IN (SELECT DISTINCT id FROM events)")
    suspend fun deleteOrphanContradictions()

    @Query("DELETE FROM contradictions")
    suspend fun deleteAllContradictions()

    @Query("SELECT COUNT(*) FROM notes")
    suspend fun countNotes(): Int

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertManuscript(version: ManuscriptVersionEntity)

    @Query("SELECT * FROM manuscript_versions ORDER BY createdAt DESC")
    fun observeManuscripts(): Flow<List<ManuscriptVersionEntity>>

    @Query("SELECT * FROM publishing_orders ORDER BY createdAt DESC")
    fun observePublishingOrders(): Flow<List<PublishingOrderEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertPublishingOrder(order: PublishingOrderEntity)

    @Query("DELETE FROM publishing_orders")
    suspend fun deleteAllPublishingOrders()

    @Query("DELETE FROM manuscript_versions")
    suspend fun deleteAllManuscripts()
}
