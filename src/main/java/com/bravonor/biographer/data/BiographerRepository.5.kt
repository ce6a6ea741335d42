package com.bravonor.biographer.data

import com.bravonor.biographer.db.BiographerDao
import com.bravonor.biographer.db.FollowupEntity
import com.bravonor.biographer.db.NoteImageEntity
import com.bravonor.biographer.db.TranscriptEntity
import com.bravonor.biographer.network.BiographerApi
import java.time.Instant
import java.util.UUID

class BiographerRepository(
    private val dao: BiographerDao,
    private val authSessionStore: AuthSessionStore,
    private val api: BiographerApi
) {
    suspend fun syncNoteDetail(noteId: String) {
        withAuth {
            val payload = api.getNoteDetail(noteId)
            // A missing key or a value that is not a list counts as an empty list.
            val transcripts = payload["transcripts"] as? List<*> ?: emptyList<Any>()
            val followups = payload["followups"] as? List<*> ?: emptyList<Any>()
            val images = payload["images"] as? List<*> ?: emptyList<Any>()

            for (item in transcripts) {
                // A non-map element throws here and ends the sync partway, with earlier rows
                // already written.
                val row = item as Map<*, *>
                val createdAt = row.string("created_at") ?: Instant.now().toString()
                // A row without "id" gets a fresh random id on every sync, so it never matches an
                // earlier row and is inserted again.
                dao.upsertTranscript(
                    TranscriptEntity(
                        id = row.string("id") ?: "tr_${UUID.randomUUID().toString().take(12)}",
                        noteId = row.string("note_id") ?: noteId,
                        engine = row.string("engine") ?: "cloud",
                        rawTranscript = row.string("raw_transcript") ?: "",
                        cleanedTranscript = row.string("cleaned_transcript") ?: "",
                        language = row.string("language") ?: "unknown",
                        isLatest = row.bool("is_latest", true),
                        rerunOf = row.string("rerun_of"),
                        createdAt = createdAt
                    )
                )
            }

            for (item in followups) {
                val row = item as Map<*, *>
                // A missing created_at becomes the current time, and updated_at falls back to that
                // same value.
                val createdAt = row.string("created_at") ?: Instant.now().toString()
                dao.upsertFollowup(
                    FollowupEntity(
                        id = row.string("id") ?: "fq_${UUID.randomUUID().toString().take(12)}",
                        eventId = row.string("event_id"),
                        noteId = row.string("note_id") ?: noteId,
                        questionText = row.string("question_text") ?: "",
                        reason = row.string("reason") ?: "",
                        status = row.string("status") ?: "pending",
                        answerText = row.string("answer_text"),
                        answerNoteId = row.string("answer_note_id"),
                        createdAt = createdAt,
                        updatedAt = row.string("updated_at") ?: createdAt
                    )
                )
            }

            // Images are replaced rather than merged, so ones removed on the server disappear
            // locally. Transcripts and followups are only upserted, so local rows absent from the
            // payload stay. A missing or non-list "images" key still clears this note's images.
            dao.deleteNoteImagesByNoteId(noteId)
            for (item in images) {
                val row = item as Map<*, *>
                val createdAt = row.string("created_at") ?: Instant.now().toString()
                // user_id falls back to the signed-in session's user, then to "unknown_user".
                dao.upsertNoteImage(
                    NoteImageEntity(
                        id = row.string("id") ?: "img_${UUID.randomUUID().toString().take(12)}",
                        userId = row.string("user_id") ?: authSessionStore.load()?.userId ?: "unknown_user",
                        noteId = row.string("note_id") ?: noteId,
                        originImageId = row.string("origin_image_id"),
                        kind = row.string("kind") ?: "uploaded",
                        status = row.string("status") ?: "ready",
                        prompt = row.string("prompt"),
                        storageUri = row.string("storage_uri"),
                        viewUrl = row.string("view_url"),
                        modelName = row.string("model_name"),
                        providerRequestId = row.string("provider_request_id"),
                        errorText = row.string("error_text"),
                        captionText = row.string("caption_text"),
                        captionStatus = row.string("caption_status"),
                        captionModelName = row.string("caption_model_name"),
                        captionErrorText = row.string("caption_error_text"),
                        captionUpdatedAt = row.string("caption_updated_at"),
                        createdAt = createdAt,
                        updatedAt = row.string("updated_at") ?: createdAt
                    )
                )
            }
        }
    }

    /**
     * Failures from the request or the DAO come back as Result.failure. syncNoteDetail lets them
     * propagate instead.
     */
    suspend fun syncNoteImages(noteId: String): Result<Unit> = withAuth {
        runCatching {
            val response = api.getNoteImages(noteId)
            // The delete runs only after the fetch returns, so a failed request leaves the cached
            // images untouched.
            dao.deleteNoteImagesByNoteId(noteId)
            response.images.forEach { image ->
                dao.upsertNoteImage(
                    NoteImageEntity(
                        id = image.id,
                        userId = image.userId,
                        noteId = image.noteId,
                        originImageId = image.originImageId,
                        kind = image.kind,
                        status = image.status,
                        prompt = image.prompt,
                        storageUri = image.storageUri,
                        viewUrl = image.viewUrl,
                        modelName = image.modelName,
                        providerRequestId = image.providerRequestId,
                        errorText = image.errorText,
                        captionText = image.captionText,
                        captionStatus = image.captionStatus,
                        captionModelName = image.captionModelName,
                        captionErrorText = image.captionErrorText,
                        captionUpdatedAt = image.captionUpdatedAt,
                        createdAt = image.createdAt,
                        updatedAt = image.updatedAt
                    )
                )
            }
        }
    }

}
