package com.bravonor.biographer.data

import com.bravonor.biographer.db.BiographerDao
import com.bravonor.biographer.db.NoteEntity
import com.bravonor.biographer.db.TranscriptEntity
import com.bravonor.biographer.network.BiographerApi
import com.bravonor.biographer.network.CreateNoteRequest
import com.bravonor.biographer.network.ExtractFactsRequest
import com.bravonor.biographer.network.TimelineRequest
import com.bravonor.biographer.network.TranscribeRequest
import java.io.File
import java.time.Instant
import java.util.Locale
import java.util.UUID

class BiographerRepository(
    private val dao: BiographerDao,
    private val api: BiographerApi,
) {
    // Creating notes from recordings or typed memories and syncing them with the backend.
    suspend fun onRecordingFinished(filePath: String, recordedAtIso: String, durationMs: Long): String {
        // Keeps the first 12 characters of the UUID string, hyphen included, e.g.
        // "1b4e28ba-2fa1-..." gives "note_1b4e28ba-2fa".
        val noteId = "note_${UUID.randomUUID().toString().take(12)}"
        val locale = Locale.getDefault().toLanguageTag()
        val now = Instant.now().toString()
        dao.upsertNote(
            NoteEntity(
                id = noteId,
                localFilePath = filePath,
                recordedAt = recordedAtIso,
                durationMs = durationMs,
                deviceLocale = locale,
                status = "created",
                createdAt = now,
                updatedAt = now,
            )
        )
        return noteId
    }

    suspend fun onTypedMemorySaved(typedMemory: String): String {
        val trimmed = typedMemory.trim()
        // Blank or whitespace-only input throws IllegalArgumentException with this user-facing
        // message.
        require(trimmed.isNotBlank()) { "Type a memory before saving." }

        val noteId = "note_${UUID.randomUUID().toString().take(12)}"
        val locale = Locale.getDefault().toLanguageTag()
        val now = Instant.now().toString()
        dao.upsertNote(
            NoteEntity(
                id = noteId,
                localFilePath = "typed://manual_entry",
                recordedAt = now,
                durationMs = 0L,
                deviceLocale = locale,
                status = "created",
                createdAt = now,
                updatedAt = now,
            )
        )
        return noteId
    }

    suspend fun syncNoteToBackend(noteId: String, onDeviceTranscript: String?) = withAuth {
        // An unknown note id returns without any backend call.
        val note = dao.getNote(noteId) ?: return@withAuth
        // A whitespace-only transcript becomes null and counts as absent.
        val normalizedOnDeviceTranscript = onDeviceTranscript?.trim()?.takeIf { it.isNotEmpty() }

        api.createNote(
            CreateNoteRequest(
                id = note.id,
                localFilePath = note.localFilePath,
                recordedAt = note.recordedAt,
                durationMs = note.durationMs,
                deviceLocale = note.deviceLocale,
            )
        )

        val canUploadAudio = note.localFilePath.isNotBlank() && !note.localFilePath.startsWith("typed://")
        val audioFile = if (canUploadAudio) File(note.localFilePath) else null
        val shouldUploadAudio = audioFile?.exists() == true
        if (shouldUploadAudio) {
            uploadAudioForNote(note.id, requireNotNull(audioFile))
        }

        // With neither audio nor a transcript this throws, and createNote has already been sent by
        // then.
        val transcriptionMode = when {
            normalizedOnDeviceTranscript != null && shouldUploadAudio -> "both"
            normalizedOnDeviceTranscript != null -> "on_device"
            shouldUploadAudio -> "cloud"
            else -> error("No audio file or typed memory found for note.")
        }

        api.transcribe(
            TranscribeRequest(
                noteId = note.id,
                mode = transcriptionMode,
                deviceTranscript = normalizedOnDeviceTranscript,
            )
        )

        if (normalizedOnDeviceTranscript != null) {
            // Stored only after the transcribe call returns. The language code is the note's
            // locale tag, such as "en-US".
            dao.upsertTranscript(
                TranscriptEntity(
                    id = "tr_${UUID.randomUUID().toString().take(12)}",
                    noteId = note.id,
                    source = "on_device",
                    text = normalizedOnDeviceTranscript,
                    cleanedText = normalizedOnDeviceTranscript,
                    languageCode = note.deviceLocale,
                    createdAt = Instant.now().toString(),
                )
            )
        }

        api.extractFacts(ExtractFactsRequest(noteId = note.id, languageMode = preferredLanguageMode))
        api.updateTimeline(TimelineRequest())
        // Draft refresh failures are swallowed so the snapshot refresh below still runs.
        runCatching { refreshDraftsAfterStoryChange() }

        refreshRemoteSnapshot()
    }

    /**
     * Always requests cloud mode, whatever the note holds.
     */
    suspend fun rerunCloudTranscription(noteId: String) = withAuth {
        api.transcribe(
            TranscribeRequest(
                noteId = noteId,
                mode = "cloud",
            )
        )
        api.extractFacts(ExtractFactsRequest(noteId = noteId, languageMode = preferredLanguageMode))
        api.updateTimeline(TimelineRequest())
        syncNoteDetail(noteId)
        refreshRemoteSnapshot()
    }

    private companion object {
    }
}
