/*
 * Keeps a local store, reached through BiographerDao, in step with the remote BiographerApi, and
 * gives the UI streams of the local tables plus suspend actions that write to the server. Most
 * remote calls run inside withAuth. It loads the stored session, refreshes a token that is close
 * to expiry, and retries the call once after a 401. Actions that change server data usually end
 * with refreshRemoteSnapshot, which rewrites the local tables from the server; the UI then sees
 * the change through the DAO streams. Sign-in and sign-up first try the auth base URLs that
 * ApiClient offers, and then save the session, wipe the previous local rows and pull a fresh
 * snapshot. Shared state lives in authSessionStore, AuthTokenHolder.accessToken and ApiClient's
 * active base URL, not in this class.
 */
package com.bravonor.biographer.data

import android.util.Log
import com.bravonor.biographer.db.BiographerDao
import com.bravonor.biographer.db.EventEntity
import com.bravonor.biographer.db.FollowupEntity
import com.bravonor.biographer.db.ManuscriptVersionEntity
import com.bravonor.biographer.db.NoteEntity
import com.bravonor.biographer.db.NoteImageEntity
import com.bravonor.biographer.db.PublishingOrderEntity
import com.bravonor.biographer.db.StoryEntity
import com.bravonor.biographer.db.TranscriptEntity
import com.bravonor.biographer.network.AnswerFollowupRequest
import com.bravonor.biographer.network.ApiClient
import com.bravonor.biographer.network.AudioUploadCompleteRequest
import com.bravonor.biographer.network.AudioUploadUrlRequest
import com.bravonor.biographer.network.AuthEmailPasswordRequest
import com.bravonor.biographer.network.AuthRefreshRequest
import com.bravonor.biographer.network.AuthSessionResponse
import com.bravonor.biographer.network.AuthTokenHolder
import com.bravonor.biographer.network.BiographerApi
import com.bravonor.biographer.network.CoverAssetsResponse
import com.bravonor.biographer.network.CreateNoteRequest
import com.bravonor.biographer.network.EditNoteImageRequest
import com.bravonor.biographer.network.EmptyBodyRequest
import com.bravonor.biographer.network.EnqueueJobResponse
import com.bravonor.biographer.network.ExtractFactsRequest
import com.bravonor.biographer.network.GenerateChapterRequest
import com.bravonor.biographer.network.GenerateCoverAssetRequest
import com.bravonor.biographer.network.GenerateFullDraftRequest
import com.bravonor.biographer.network.GenerateNoteImageRequest
import com.bravonor.biographer.network.GenerateOutlineRequest
import com.bravonor.biographer.network.IndexResponse
import com.bravonor.biographer.network.LuluBookOptionsResponse
import com.bravonor.biographer.network.LuluQuoteBookRequest
import com.bravonor.biographer.network.LuluQuoteBookResponse
import com.bravonor.biographer.network.OrderAudiobookRequest
import com.bravonor.biographer.network.OrderBookRequest
import com.bravonor.biographer.network.PollPublishingOrdersRequest
import com.bravonor.biographer.network.PublishingOrderDownloadLinkResponse
import com.bravonor.biographer.network.RecaptionUncaptionedImagesRequest
import com.bravonor.biographer.network.RemoteManuscript
import com.bravonor.biographer.network.RemotePublishingOrder
import com.bravonor.biographer.network.RunMyJobsRequest
import com.bravonor.biographer.network.TimelinePayload
import com.bravonor.biographer.network.TimelineRequest
import com.bravonor.biographer.network.TranscribeRequest
import com.bravonor.biographer.network.UpdateEventTimeRequest
import com.bravonor.biographer.network.UpdateNoteImageCaptionRequest
import java.io.File
import java.time.Instant
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.HttpException

/**
 * Holds no mutable fields of its own. All state sits in the DAO, the session store and the shared
 * ApiClient and AuthTokenHolder, so more than one instance sees the same session.
 */
class BiographerRepository(
    internal val dao: BiographerDao,
    internal val authSessionStore: AuthSessionStore,
) {
    /** Read on each use, so the base URL that sign-in switches to reaches the data calls. */
    internal val api: BiographerApi
        get() = ApiClient.api

    /**
     * These streams are taken from the DAO once, at construction. The snapshot refresh and the
     * cascades below write the tables behind them, which is how server results reach the screens.
     */
    val notes: Flow<List<NoteEntity>> = dao.observeNotes()
    val timelineEvents: Flow<List<EventEntity>> = dao.observeTimelineEvents()
    val people: Flow<List<StoryEntity>> = dao.observePeople()
    val places: Flow<List<StoryEntity>> = dao.observePlaces()
    val manuscripts: Flow<List<ManuscriptVersionEntity>> = dao.observeManuscripts()
    val publishingOrders: Flow<List<PublishingOrderEntity>> = dao.observePublishingOrders()
    val allNoteImages: Flow<List<NoteImageEntity>> = dao.observeAllNoteImages()

    /**
     * Unlike the fields above, each call builds a new stream filtered to the given note id.
     */
    fun transcriptsForNote(noteId: String): Flow<List<TranscriptEntity>> = dao.observeTranscripts(noteId)

    fun followupsForNote(noteId: String): Flow<List<FollowupEntity>> = dao.observeFollowups(noteId)
    fun noteImagesForNote(noteId: String): Flow<List<NoteImageEntity>> = dao.observeNoteImages(noteId)

    /**
     * Checks only that a session is stored, not whether its token has expired; ensureAuthenticated
     * handles expiry on the next authenticated call.
     */
    fun hasSavedSession(): Boolean = authSessionStore.load() != null

    /**
     * Reports whether an email/password pair is saved, which is the pair that
     * signInWithSavedEmailPassword logs in with.
     */
    fun hasSavedBiometricCredentials(): Boolean = authSessionStore.hasSavedEmailPasswordCredentials()

    fun getSavedEmail(): String? = authSessionStore.loadSavedEmail()

    /**
     * The stored mode string is sent with fact extraction, outline, chapter and full-draft
     * generation and with both book order paths and the audiobook order.
     */
    fun getPreferredLanguageMode(): String = authSessionStore.loadLanguageMode()

    fun setPreferredLanguageMode(languageMode: String) {
        authSessionStore.saveLanguageMode(languageMode)
    }

    /**
     * Writes the session to the store and also sets the in-memory token, so the next request
     * carries the new token without reloading the store. The user id saved here is later stamped
     * onto events, entities, manuscripts and orders.
     */
    private fun saveSession(session: AuthSessionResponse) {
        authSessionStore.save(
            AuthSessionStore.AuthSession(
                accessToken = session.accessToken,
                refreshToken = session.refreshToken,
                expiresAt = session.expiresAt,
                userId = session.user.id,
            )
        )
        AuthTokenHolder.accessToken = session.accessToken
    }

    /**
     * Throws when no session is stored. It refreshes when expiresAt falls within 60 seconds of
     * now. For example, expiresAt 1000 and now 950 gives 1000 <= 1010, so it refreshes. A null
     * expiresAt or a blank refresh token skips the refresh and the current token is used as is. A
     * failing refresh here propagates unchanged, before the wrapped block runs.
     */
    private suspend fun ensureAuthenticated() {
        val nowEpoch = Instant.now().epochSecond
        val session = authSessionStore.load() ?: throw IllegalStateException("No active session. Sign in from Settings.")
        AuthTokenHolder.accessToken = session.accessToken

        val shouldRefresh = session.expiresAt?.let { expiresAt ->
            expiresAt <= nowEpoch + 60
        } ?: false

        if (shouldRefresh && !session.refreshToken.isNullOrBlank()) {
            val refreshed = api.authRefresh(AuthRefreshRequest(refreshToken = session.refreshToken))
            saveSession(refreshed)
        }
    }

    /**
     * Used only after a 401. It returns false when no session or no refresh token is stored, or
     * when the refresh throws for any reason. A blank but non-null token is still sent.
     */
    private suspend fun tryRefreshOnUnauthorized(): Boolean {
        val session = authSessionStore.load() ?: return false
        val refreshToken = session.refreshToken ?: return false
        return try {
            val refreshed = api.authRefresh(AuthRefreshRequest(refreshToken = refreshToken))
            saveSession(refreshed)
            true
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * Runs block once. A non-HTTP exception passes through untouched. A non-401 HttpException is
     * rethrown as IllegalStateException with the server detail. On a 401 with a successful
     * refresh, block runs a second time outside the try, so a failure of the retry is not wrapped.
     * Side effects that block made before the 401 are repeated on the retry. Nested use is common:
     * refreshRemoteSnapshot called inside another withAuth re-checks the session, and errors it
     * has already wrapped pass the outer catch unchanged.
     */
    private suspend fun <T> withAuth(block: suspend () -> T): T {
        ensureAuthenticated()
        return try {
            block()
        } catch (e: HttpException) {
            if (e.code() != 401) {
                throw IllegalStateException(httpErrorDetail(e), e)
            }
            if (tryRefreshOnUnauthorized()) {
                block()
            } else {
                throw IllegalStateException(httpErrorDetail(e), e)
            }
        }
    }

    /**
     * Tries the auth base URLs in the order that ApiClient.authApiCandidates returns them. The
     * first success becomes the active base URL, which every later `api` read then uses. For
     * example, if candidate A answers 404 and candidate B succeeds, B becomes active. A 404, or a
     * 401 that isLikelyAuthRouteVariantFailure accepts, moves on to the next candidate; any other
     * error is thrown at once.
     */
    private suspend fun <T> runAuthRequestWithEndpointFallback(
        request: suspend (BiographerApi) -> T,
    ): T {
        var last404: HttpException? = null
        var last401: HttpException? = null
        val candidates = ApiClient.authApiCandidates()
        for ((baseUrl, candidateApi) in candidates) {
            try {
                val result = request(candidateApi)
                ApiClient.setActiveBaseUrl(baseUrl)
                return result
            } catch (e: HttpException) {
                if (e.code() == 404) {
                    // Route not found on this backend; try the next candidate.
                    last404 = e
                    continue
                }
                if (e.code() == 401 && isLikelyAuthRouteVariantFailure(e)) {
                    // A 401 that looks like a route mismatch; try the next candidate.
                    last401 = e
                    continue
                }
                throw e
            }
        }
        // When every candidate fails, a 404 is preferred over a 401 as the reported error. The
        // IllegalStateException is reached only when no candidate produced either one, for example
        // when the list is empty.
        throw last404 ?: last401 ?: IllegalStateException(
            "Auth endpoint lookup failed for backend '${ApiClient.activeDebugBaseUrl}'",
        )
    }

    /**
     * Only the email is trimmed; the password is sent and saved exactly as typed. Non-HTTP
     * failures from the lookup pass through unwrapped.
     */
    suspend fun signUpWithEmailPassword(email: String, password: String) {
        val normalizedEmail = email.trim()
        require(normalizedEmail.isNotBlank() && password.isNotBlank()) {
            "Email and password are required"
        }
        // HTTP failures are rethrown with the server's error detail as the message.
        val session = try {
            runAuthRequestWithEndpointFallback { requestApi ->
                requestApi.authSignup(
                    AuthEmailPasswordRequest(
                        email = normalizedEmail,
                        password = password
                    )
                )
            }
        } catch (error: HttpException) {
            throw IllegalStateException(httpErrorDetail(error), error)
        }
        // The order matters. The session is saved before the cache is cleared with clearAuth =
        // false, which wipes the previous account's rows but keeps the session just stored. The
        // snapshot pull then refills the tables for this user.
        saveSession(session)
        authSessionStore.saveEmailPasswordCredentials(normalizedEmail, password)
        clearLocalCache(clearAuth = false)

        try {
            refreshRemoteSnapshot()
        } catch (_: Throwable) {
            // Keep successful auth and surface sync errors at the UI layer.
        }
    }

    /**
     * Follows the same steps as signUpWithEmailPassword but calls the login route. It also
     * re-saves the credentials, so a later saved sign-in uses the latest password.
     */
    suspend fun signInWithEmailPassword(email: String, password: String) {
        val normalizedEmail = email.trim()
        require(normalizedEmail.isNotBlank() && password.isNotBlank()) {
            "Email and password are required"
        }
        val session = try {
            runAuthRequestWithEndpointFallback { requestApi ->
                requestApi.authLogin(
                    AuthEmailPasswordRequest(
                        email = normalizedEmail,
                        password = password
                    )
                )
            }
        } catch (error: HttpException) {
            throw IllegalStateException(httpErrorDetail(error), error)
        }
        saveSession(session)
        authSessionStore.saveEmailPasswordCredentials(normalizedEmail, password)
        clearLocalCache(clearAuth = false)
        try {
            refreshRemoteSnapshot()
        } catch (_: Throwable) {
            // Keep successful sign-in and surface sync errors at UI layer.
        }
    }

    /**
     * The stored pair is sent without trimming or blank checks and is not saved again. Missing
     * credentials raise IllegalStateException through error().
     */
    suspend fun signInWithSavedEmailPassword() {
        val credentials =
            authSessionStore.loadEmailPasswordCredentials()
                ?: error("No saved email/password credentials")
        val session = try {
            runAuthRequestWithEndpointFallback { requestApi ->
                requestApi.authLogin(
                    AuthEmailPasswordRequest(
                        email = credentials.email,
                        password = credentials.password
                    )
                )
            }
        } catch (error: HttpException) {
            throw IllegalStateException(httpErrorDetail(error), error)
        }
        saveSession(session)
        clearLocalCache(clearAuth = false)
        try {
            refreshRemoteSnapshot()
        } catch (_: Throwable) {
            // Keep successful sign-in and surface sync errors at UI layer.
        }
    }

    /**
     * Wipes all local rows and the session but passes clearSavedCredentials = false, so
     * clearSessionOnly is called instead of clearAll. deleteAllLocalData, by contrast, calls
     * clearAll.
     */
    suspend fun signOut() {
        clearLocalCache(clearAuth = true, clearSavedCredentials = false)
    }

    suspend fun getCurrentUserEmail(): String? {
        return withAuth {
            // The server's email wins; the locally saved email is used only when me() returns a
            // null email.
            api.me().email ?: authSessionStore.loadSavedEmail()
        }
    }

    /**
     * PasswordUpdater also updates the saved password that biometric sign-in uses.
     */
    suspend fun updatePassword(newPassword: String) {
        // Because this runs inside withAuth, a 401 during the update leads to one token refresh
        // and a second run of the whole update.
        withAuth {
            PasswordUpdater(newPassword, this).update()
        }
    }

    /**
     * Local only: the note is stored with status "created" and nothing is sent until
     * syncNoteToBackend is called with the returned id. The id is "note_" plus the first 12
     * characters of a random UUID, which are 8 hex digits, a dash and 3 more hex digits.
     */
    suspend fun onRecordingFinished(filePath: String, recordedAtIso: String, durationMs: Long): String {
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

    /**
     * The text is checked but not written to the row. The row records TYPED_NOTE_PATH as its path,
     * zero duration, and the save time as recordedAt.
     */
    suspend fun onTypedMemorySaved(typedMemory: String): String {
        val trimmed = typedMemory.trim()
        require(trimmed.isNotBlank()) { "Type a memory before saving." }

        val noteId = "note_${UUID.randomUUID().toString().take(12)}"
        val locale = Locale.getDefault().toLanguageTag()
        val now = Instant.now().toString()
        dao.upsertNote(
            NoteEntity(
                id = noteId,
                localFilePath = TYPED_NOTE_PATH,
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

    /**
     * Runs the whole pipeline for one note: register it, upload audio when a real file exists,
     * transcribe, store an on-device transcript, extract facts, rebuild the timeline, regenerate
     * existing drafts, and pull the snapshot. A missing local note returns quietly. After a 401
     * and a refresh, withAuth reruns the block from createNote.
     */
    suspend fun syncNoteToBackend(noteId: String, onDeviceTranscript: String?) = withAuth {
        val note = dao.getNote(noteId) ?: return@withAuth
        val normalizedOnDeviceTranscript = onDeviceTranscript?.trim()?.takeIf { it.isNotEmpty() }

        api.createNote(
            CreateNoteRequest(
                noteId = note.id,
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

        // Chooses the source from the two inputs: transcript and file give "both", transcript only
        // gives "on_device", file only gives "cloud". A typed memory with its text passed in
        // therefore goes as "on_device". With neither, this throws after createNote has already
        // reached the server.
        val transcriptionMode = when {
            normalizedOnDeviceTranscript != null && shouldUploadAudio -> "both"
            normalizedOnDeviceTranscript != null -> "on_device"
            shouldUploadAudio -> "cloud"
            else -> error("No audio file or typed memory found for note.")
        }

        val transcribed = api.transcribe(
            TranscribeRequest(
                noteId = note.id,
                source = transcriptionMode,
                onDeviceRawTranscript = normalizedOnDeviceTranscript,
            )
        )

        // Only on-device text is written locally here. The row takes the transcript id from the
        // transcribe response when one is present, and a locally generated "tr_" id otherwise.
        if (normalizedOnDeviceTranscript != null) {
            dao.upsertTranscript(
                TranscriptEntity(
                    // The backend's id, so the note detail sync updates this row instead of adding a copy.
                    id = (transcribed["transcript"] as? Map<*, *>)?.string("id") ?: "tr_${UUID.randomUUID().toString().take(12)}",
                    noteId = note.id,
                    engine = "on_device",
                    rawTranscript = normalizedOnDeviceTranscript,
                    cleanedTranscript = normalizedOnDeviceTranscript,
                    language = note.deviceLocale,
                    createdAt = Instant.now().toString(),
                )
            )
        }

        // Facts are extracted, then the timeline is rebuilt, then drafts are regenerated. The
        // draft step is wrapped in runCatching, so a failure there does not stop the final
        // snapshot pull, while failures in the steps before it do.
        api.extractFacts(ExtractFactsRequest(noteId = note.id, languageMode = getPreferredLanguageMode()))
        api.updateTimeline(TimelineRequest())
        runCatching { refreshDraftsAfterStoryChange() }

        refreshRemoteSnapshot()
    }

    /**
     * Forces a "cloud" transcription of the stored audio. Unlike the first sync, it also pulls the
     * note's transcripts, follow-ups and images through syncNoteDetail before the snapshot.
     */
    suspend fun rerunCloudTranscription(noteId: String) = withAuth {
        api.transcribe(
            TranscribeRequest(
                noteId = noteId,
                source = "cloud",
            )
        )
        api.extractFacts(ExtractFactsRequest(noteId = noteId, languageMode = getPreferredLanguageMode()))
        api.updateTimeline(TimelineRequest())
        syncNoteDetail(noteId)
        refreshRemoteSnapshot()
    }

    /**
     * UpdateTranscriptTextAction sends the edit with the story language and syncs the note, so the
     * edited transcript reaches the local table; only a failed snapshot refresh comes back as a
     * failed Result.
     */
    suspend fun updateTranscriptText(noteId: String, transcriptId: String, cleanedTranscript: String): Result<Unit> =
        withAuth { UpdateTranscriptTextAction(this, noteId, transcriptId, cleanedTranscript)() }

    /**
     * Null values are sent as given. The refreshed snapshot then replaces the local events, so the
     * change shows through the timeline stream.
     */
    suspend fun updateEventTime(eventId: String, startDate: String?, ageStart: Int?, ageEnd: Int?) {
        withAuth {
            api.updateEventTime(eventId, UpdateEventTimeRequest(startDate, ageStart, ageEnd))
            refreshRemoteSnapshot()
        }
    }

    /**
     * Cloud-first delete for one event. When signed in, the remote delete happens before the
     * local mutation, so a cloud failure leaves local data untouched. A failing snapshot
     * refresh afterwards is ignored.
     */
    suspend fun deleteTimelineEvent(eventId: String) {
        val signedIn = authSessionStore.load() != null
        if (signedIn) {
            withAuth { api.deleteEvent(eventId) }
        }
        // No orphan pruning: event_links are never stored locally, so it would delete every event.
        deleteLocalEventCascade(eventId, pruneOrphans = false)
        // A signed-out delete is purely local and skips the refresh.
        if (!signedIn) return
        runCatching { refreshRemoteSnapshot() }
    }

    /**
     * Reads a loosely typed map. A missing or non-list "transcripts", "followups" or "images"
     * entry counts as empty. Each item is cast with `as Map<*, *>`, so a non-map entry throws
     * ClassCastException and stops the sync partway. Missing fields fall back to the defaults
     * below; a missing id becomes a random id with a "tr_", "fq_" or "img_" prefix.
     */
    suspend fun syncNoteDetail(noteId: String) {
        withAuth {
            val payload = api.getNoteDetail(noteId)
            val transcripts = payload["transcripts"] as? List<*> ?: emptyList<Any>()
            val followups = payload["followups"] as? List<*> ?: emptyList<Any>()
            val images = payload["images"] as? List<*> ?: emptyList<Any>()

            // Transcripts and follow-ups are upserted on top of existing rows. A row the server no
            // longer returns stays in the local table.
            for (item in transcripts) {
                val row = item as Map<*, *>
                val createdAt = row.string("created_at") ?: Instant.now().toString()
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

            // A follow-up without updated_at takes its created_at, which is itself the current
            // time when the server omits it.
            for (item in followups) {
                val row = item as Map<*, *>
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

            // Images, unlike transcripts, are replaced as a whole set for this note, so an image
            // removed on the server disappears locally.
            dao.deleteNoteImagesByNoteId(noteId)
            for (item in images) {
                val row = item as Map<*, *>
                val createdAt = row.string("created_at") ?: Instant.now().toString()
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
     * Because runCatching sits inside withAuth, an HTTP error here becomes a failed Result before
     * withAuth sees it, so no refresh-and-retry happens on a 401. The local delete runs only after
     * the fetch succeeds, so a failed fetch leaves the cached images as they were.
     */
    suspend fun syncNoteImages(noteId: String): Result<Unit> = withAuth {
        runCatching {
            val response = api.getNoteImages(noteId)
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

    /**
     * Finds the new image by comparing ids before and after the upload; when several are new, the
     * first in DAO order is taken. The Result from syncNoteImages is not checked: if it fails, no
     * new id appears, nothing is polled and success is still returned. When the caption is
     * pending, the call waits up to the poll limit. The file is always labelled image/jpeg and
     * sent as the "file" part.
     */
    suspend fun uploadNoteImage(noteId: String, imageFile: File): Result<Unit> = withAuth {
        val previousIds = dao.getImagesForNote(noteId).map { it.id }.toSet()
        val requestFile = imageFile.asRequestBody("image/jpeg".toMediaTypeOrNull())
        val body = MultipartBody.Part.createFormData("file", imageFile.name, requestFile)
        api.uploadNoteImage(noteId, body)
        syncNoteImages(noteId)
        val newRemoteImage = dao.getImagesForNote(noteId).firstOrNull { it.id !in previousIds }
        newRemoteImage?.let {
            if (it.isCaptionPending) {
                pollNoteImageCaptionUntilReady(noteId, it.id)
            }
        }
        Result.success(Unit)
    }

    /**
     * Uses the same before/after id comparison and caption wait as uploadNoteImage.
     */
    suspend fun generateNoteImage(noteId: String, prompt: String): Result<Unit> = withAuth {
        val previousIds = dao.getImagesForNote(noteId).map { it.id }.toSet()
        api.generateNoteImage(noteId, GenerateNoteImageRequest(prompt))
        syncNoteImages(noteId)
        val newRemoteImage = dao.getImagesForNote(noteId).firstOrNull { it.id !in previousIds }
        newRemoteImage?.let {
            if (it.isCaptionPending) {
                pollNoteImageCaptionUntilReady(noteId, it.id)
            }
        }
        Result.success(Unit)
    }

    /**
     * Uses the same pattern again. The edited result shows up as a new id, and sourceImageId
     * itself is left in place.
     */
    suspend fun editNoteImage(noteId: String, sourceImageId: String, prompt: String): Result<Unit> = withAuth {
        val previousIds = dao.getImagesForNote(noteId).map { it.id }.toSet()
        api.editNoteImage(noteId, EditNoteImageRequest(prompt = prompt, sourceImageId = sourceImageId))
        syncNoteImages(noteId)
        val newRemoteImage = dao.getImagesForNote(noteId).firstOrNull { it.id !in previousIds }
        newRemoteImage?.let {
            if (it.isCaptionPending) {
                pollNoteImageCaptionUntilReady(noteId, it.id)
            }
        }
        Result.success(Unit)
    }

    /**
     * The server delete comes first, so a failed remote call leaves the local rows and order as
     * they were. For example, images a, b, c with b deleted end up as a at 0 and c at 1.
     */
    suspend fun deleteNoteImage(noteId: String, imageId: String): Result<Unit> = withAuth {
        api.deleteNoteImage(noteId, imageId)
        dao.deleteNoteImageById(imageId)
        // Renumbers the remaining images 0, 1, 2, ... in their current order.
        dao.getImagesForNote(noteId).forEachIndexed { index, image ->
            dao.updateNoteImageSortOrder(image.id, index)
        }
        cleanupLocalImageFilesBestEffort()
        Result.success(Unit)
    }

    /**
     * Returns only after the caption is ready, the image is gone or the polling attempts run out.
     */
    suspend fun recaptionNoteImage(noteId: String, imageId: String): Result<Unit> = withAuth {
        api.recaptionNoteImage(noteId, imageId)
        pollNoteImageCaptionUntilReady(noteId, imageId)
        Result.success(Unit)
    }

    /**
     * The local caption is written directly, without a re-sync, and only after the server call
     * succeeds.
     */
    suspend fun updateNoteImageCaption(noteId: String, imageId: String, captionText: String): Result<Unit> = withAuth {
        api.updateNoteImageCaption(
            noteId,
            imageId,
            UpdateNoteImageCaptionRequest(captionText)
        )
        dao.updateNoteImageCaption(imageId, captionText)
        Result.success(Unit)
    }

    /**
     * The Result from syncNoteImages is discarded; only the snapshot refresh decides the returned
     * Result.
     */
    suspend fun recaptionUncaptionedNoteImages(noteId: String): Result<Unit> = withAuth {
        api.recaptionUncaptionedNoteImages(
            noteId,
            RecaptionUncaptionedImagesRequest(false, true)
        )
        syncNoteImages(noteId)
        // A failed snapshot refresh is reported through the returned result.
        runCatching { refreshRemoteSnapshot() }
    }

    /**
     * Returns the enqueue response without waiting for the generated outline; getJobs and
     * runMyJobs deal with queued work.
     */
    suspend fun generateOutline(): EnqueueJobResponse = withAuth {
        api.generateOutline(GenerateOutlineRequest(getPreferredLanguageMode()))
    }

    /**
     * Re-syncs the note's images until the image's caption is no longer pending, at most
     * CAPTION_POLL_ATTEMPTS times; a missing image ends the wait, a failed sync does not.
     */
    private suspend fun pollNoteImageCaptionUntilReady(noteId: String, imageId: String) {
        // The delay comes before each check. With 10 attempts at 2000 ms, the wait adds up to at
        // least 20 seconds of delays before it gives up, plus the time each sync takes.
        repeat(CAPTION_POLL_ATTEMPTS) {
            delay(CAPTION_POLL_INTERVAL_MS)
            syncNoteImages(noteId)
            val image = dao.getImagesForNote(noteId).firstOrNull { it.id == imageId }
            if (image == null || !image.isCaptionPending) return
        }
    }

    /**
     * Deletes leftover temporary note image files from the cache directory (java.io.tmpdir on
     * Android); failures are ignored.
     */
    private fun cleanupLocalImageFilesBestEffort() {
        runCatching {
            // The `return` inside the inline runCatching returns from the whole method when the
            // property is null. A null result from listFiles deletes nothing.
            File(System.getProperty("java.io.tmpdir") ?: return)
                .listFiles { file -> file.name.startsWith("note_image_") }
                ?.forEach { it.delete() }
        }
    }

    suspend fun generateChapter(chapterKey: String): EnqueueJobResponse = withAuth {
        api.generateChapter(
            GenerateChapterRequest(
                chapterKey = chapterKey,
                languageMode = getPreferredLanguageMode(),
            ),
        )
    }

    suspend fun generateFullDraft(): EnqueueJobResponse = withAuth {
        api.generateFullDraft(GenerateFullDraftRequest(languageMode = getPreferredLanguageMode()))
    }

    suspend fun getCoverAssets(): CoverAssetsResponse = withAuth {
        api.getCoverAssets()
    }

    suspend fun uploadCoverAsset(file: File): Result<Unit> = withAuth {
        runCatching {
            val mediaType = "image/*".toMediaTypeOrNull()
            val requestBody = file.asRequestBody(mediaType)
            val filePart = MultipartBody.Part.createFormData("file", file.name, requestBody)
            api.uploadCoverAsset(filePart)
            Unit
        }
    }

    /**
     * The response map goes back to the caller unparsed, and no local table is updated.
     */
    suspend fun generateCoverAsset(prompt: String): Map<String, Any?> = withAuth {
        api.generateCoverAsset(GenerateCoverAssetRequest(prompt = prompt))
    }

    suspend fun deleteCoverAsset(assetId: String): Map<String, Any?> = withAuth {
        api.deleteCoverAsset(assetId)
    }

    suspend fun getLuluBookOptions(): LuluBookOptionsResponse = withAuth {
        api.getLuluBookOptions()
    }

    /**
     * Normalizes the input before it is sent. Text fields are trimmed, shipping option and country
     * code are upper-cased with Locale.US, and a blank manuscriptId, street2 or email becomes
     * null. Quantity is raised to at least 1. For example, quantity 0 and country " us " become 1
     * and "US". pageCountOverride is passed as given. The shipping map uses camelCase keys, unlike
     * the snake_case address that orderBoundBookLulu sends.
     */
    suspend fun quoteLuluBoundBook(
        manuscriptId: String,
        bookPresetId: String,
        quantity: Int,
        shippingOption: String,
        shippingName: String,
        street1: String,
        street2: String,
        city: String,
        stateCode: String,
        postcode: String,
        countryCode: String,
        phoneNumber: String,
        email: String,
        pageCountOverride: Int?,
    ): LuluQuoteBookResponse = withAuth {
        api.quoteLuluBook(
            LuluQuoteBookRequest(
                manuscriptId = manuscriptId.trim().ifBlank { null },
                bookPresetId = bookPresetId.trim(),
                quantity = quantity.coerceAtLeast(1),
                pageCount = pageCountOverride,
                shippingOption = shippingOption.trim().uppercase(Locale.US),
                shipping = mapOf(
                    "name" to shippingName.trim(),
                    "street1" to street1.trim(),
                    "street2" to street2.trim().ifBlank { null },
                    "city" to city.trim(),
                    "stateCode" to stateCode.trim(),
                    "postcode" to postcode.trim(),
                    "countryCode" to countryCode.trim().uppercase(Locale.US),
                    "phoneNumber" to phoneNumber.trim(),
                    "email" to email.trim().ifBlank { null },
                ),
            ),
        )
    }

    /**
     * Always asks for a 6x9 hardcover and sends only name, city and country as shipping. The
     * snapshot refresh afterwards brings the new order into the local orders table.
     */
    suspend fun orderBoundBook(
        shippingName: String,
        shippingCity: String,
        shippingCountry: String,
    ) = withAuth {
        val languageMode = getPreferredLanguageMode()
        api.orderBoundBook(
            OrderBookRequest(
                languageMode = languageMode,
                format = mapOf(
                    "trim_size" to "6x9",
                    "binding" to "hardcover",
                ),
                shipping = mapOf(
                    "full_name" to shippingName.trim(),
                    "city" to shippingCity.trim(),
                    "country" to shippingCountry.trim(),
                ),
            ),
        )
        refreshRemoteSnapshot()
    }

    /**
     * Applies the same normalization as quoteLuluBoundBook but builds the order body. The address
     * uses snake_case keys, and printJob holds the fixed provider and title. Optional entries are
     * added only when present: page_count only when above zero, and the quote snapshot and cover
     * design only when non-null. For example, pageCountOverride 0 omits page_count.
     */
    suspend fun orderBoundBookLulu(
        manuscriptId: String,
        bookPresetId: String,
        quantity: Int,
        shippingOption: String,
        shippingName: String,
        street1: String,
        street2: String,
        city: String,
        stateCode: String,
        postcode: String,
        countryCode: String,
        phoneNumber: String,
        email: String,
        pageCountOverride: Int? = null,
        quoteSnapshot: Map<String, Any?>? = null,
        coverDesign: Map<String, Any?>? = null,
    ) {
        withAuth {
            val preferredLanguageMode = getPreferredLanguageMode()
            val deliveryAddress = mapOf(
                "name" to shippingName.trim(),
                "street1" to street1.trim(),
                "street2" to street2.trim().ifBlank { null },
                "city" to city.trim(),
                "state_code" to stateCode.trim(),
                "postcode" to postcode.trim(),
                "country_code" to countryCode.trim().uppercase(Locale.US),
                "phone_number" to phoneNumber.trim(),
                "email" to email.trim().ifBlank { null },
            )
            // The values are typed Any, not Any?, so nullable inputs cannot go in directly. The
            // map is mutable so the optional keys below can be added only when present.
            val printJob = mutableMapOf<String, Any>(
                "provider" to "lulu_direct",
                "book_preset_id" to bookPresetId.trim(),
                "quantity" to quantity.coerceAtLeast(1),
                "shipping_level" to shippingOption.trim().uppercase(Locale.US),
                "title" to "My Life Story",
            )
            if (pageCountOverride != null && pageCountOverride > 0) printJob["page_count"] = pageCountOverride
            if (quoteSnapshot != null) printJob["quote_snapshot"] = quoteSnapshot
            if (coverDesign != null) printJob["cover_design"] = coverDesign
            api.orderBoundBook(
                OrderBookRequest(
                    manuscriptId = manuscriptId.trim().ifBlank { null },
                    preferredLanguageMode = preferredLanguageMode,
                    printJob = printJob,
                    deliveryAddress = deliveryAddress,
                )
            )
            refreshRemoteSnapshot()
        }
    }

    /**
     * Asks for at most 100 orders per poll, and by default only active ones, then refreshes so
     * that new statuses reach the orders stream.
     */
    suspend fun pollLuluPublishingOrderStatuses(onlyActive: Boolean = true) {
        withAuth {
            api.pollLuluPublishingOrderStatuses(
                PollPublishingOrdersRequest(
                    onlyActive = onlyActive,
                    limit = 100,
                )
            )
            refreshRemoteSnapshot()
        }
    }

    suspend fun clearFailedPublishingOrders() {
        withAuth {
            api.clearFailedPublishingOrders(
                EmptyBodyRequest()
            )
            refreshRemoteSnapshot()
        }
    }

    /**
     * The format map is fixed. A blank voiceSampleUri or manuscriptId is sent as null.
     */
    suspend fun orderAudiobook(
        manuscriptId: String,
        voiceSampleUri: String,
        consentAudioUri: String = "",
    ) {
        withAuth {
            val format = mutableMapOf<String, Any>(
                "delivery_mode" to "chapter_ordered_original_recordings_package",
                "audio_format" to "tar.gz",
            )
            api.orderAudiobook(
                OrderAudiobookRequest(
                    manuscriptId = manuscriptId.trim().ifBlank { null },
                    languageMode = getPreferredLanguageMode(),
                    format = format,
                    voiceSampleUri = voiceSampleUri.trim().ifBlank { null },
                )
            )
            refreshRemoteSnapshot()
        }
    }

    /**
     * Trims the id, and returns the response to the caller without storing it.
     */
    suspend fun getPublishingOrderDownloadLink(orderId: String): PublishingOrderDownloadLinkResponse = withAuth {
        api.getPublishingOrderDownloadLink(orderId.trim())
    }

    /**
     * Clamps limit to 1..200, so 500 becomes 200 and 0 becomes 1.
     */
    suspend fun getJobs(limit: Int) = withAuth { api.getJobs(limit.coerceIn(1, 200)) }

    /**
     * Clamps to 1..3, so a request for 10 runs 3.
     */
    suspend fun runMyJobs(limit: Int = 1) = withAuth { api.runMyJobs(RunMyJobsRequest(limit.coerceIn(1, 3))) }

    suspend fun cancelJob(jobId: String) = withAuth {
        api.cancelJob(
            jobId,
            EmptyBodyRequest()
        )
    }

    /**
     * Refreshes only the manuscripts table. The delete follows a successful fetch, so a failed
     * fetch keeps the old rows. Every row gets the session's user id, or "unknown_user", and the
     * same fixed tone and empty citations that the full snapshot uses.
     */
    suspend fun refreshManuscriptsOnly() {
        withAuth {
            val remote = api.getManuscripts()
            dao.deleteAllManuscripts()
            val localUserId = authSessionStore.load()?.userId ?: "unknown_user"
            remote.versions.forEach { item ->
                dao.upsertManuscript(
                    ManuscriptVersionEntity(
                        id = item.id,
                        userId = localUserId,
                        draftType = item.draftType,
                        chapterKey = item.chapterKey,
                        languageMode = item.languageMode,
                        tone = "warm_reflective",
                        contentMarkdown = item.contentMarkdown,
                        citationsJson = "[]",
                        createdAt = item.createdAt
                    )
                )
            }
        }
    }

    suspend fun deleteDraft(manuscriptId: String) {
        withAuth {
            // The snapshot refresh afterwards rewrites the local manuscripts without the deleted
            // draft.
            api.deleteManuscript(manuscriptId)
            refreshRemoteSnapshot()
        }
    }

    suspend fun answerFollowup(followupId: String, answerText: String, answerNoteId: String?) {
        withAuth {
            // The answer note's detail is pulled only when an id was given; an answer with text
            // only skips straight to the snapshot.
            api.answerFollowup(followupId, AnswerFollowupRequest(answerText, answerNoteId))
            if (!answerNoteId.isNullOrBlank()) {
                syncNoteDetail(answerNoteId)
            }
            refreshRemoteSnapshot()
        }
    }

    suspend fun exportJson() = withAuth { api.exportJson() }

    suspend fun deleteNote(noteId: String) {
        // The remote note is only deleted while signed in; the local copy is always removed.
        val signedIn = authSessionStore.load() != null
        if (signedIn) {
            withAuth {
                // A 404 counts as already deleted. Any other error is rethrown inside the block,
                // so withAuth can still handle a 401 and the local copy stays when the remote
                // delete fails.
                runCatching { api.deleteNote(noteId) }.getOrElse { err ->
                    val code = (err as? HttpException)?.code()
                    if (code != 404) throw err
                }
            }
        }
        // No orphan pruning: event_links are never stored locally, so it would delete every event.
        // The server's timeline then replaces the local events; a failing refresh is ignored.
        deleteLocalNoteCascade(noteId, pruneOrphans = false)
        if (signedIn) runCatching { refreshRemoteSnapshot() }
    }

    // Replaces the local notes, events, people, places, manuscripts and publishing orders
    // with the remote snapshot. When the server has no notes, all local data is cleared.
    suspend fun refreshRemoteSnapshot() {
        // When called from inside another withAuth block, this re-checks the session. The stored
        // user id, or "unknown_user", is stamped onto every event, entity, manuscript and order
        // written below.
        withAuth {
            val currentUserId = authSessionStore.load()?.userId ?: "unknown_user"
            val remoteNotes = api.getNotes().notes
            // An empty note list wipes every local table in the same order as clearLocalCache,
            // with notes last, and skips the other remote calls.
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

            // The calls run side by side. Local writes start only after all of them return, so a
            // failure in any call except getPublishingOrders (kept as a Result in the bundle)
            // aborts the refresh with local data untouched.
            val snapshot = coroutineScope { RemoteSnapshotLoader(this@BiographerRepository).load(this) }

            // Notes are upserted without a prior delete, so a local note that the server does not
            // list stays in the table.
            remoteNotes.forEach { note ->
                dao.upsertNote(
                    NoteEntity(
                        id = note.id,
                        localFilePath = note.localFilePath,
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

            // A null timeline leaves the local events as they were; otherwise they are replaced as
            // a whole.
            snapshot.timeline?.events?.let { events ->
                dao.deleteAllEvents()
                events.forEach { event ->
                    dao.upsertEvent(
                        EventEntity(
                            id = event.id,
                            userId = currentUserId,
                            title = event.title,
                            description = event.description,
                            startDate = event.startDate,
                            ageStart = event.ageStart,
                            ageEnd = event.ageEnd,
                            confidence = event.confidence,
                            uncertaintyNote = event.uncertaintyNote,
                            status = event.status,
                            createdAt = event.createdAt,
                            updatedAt = event.updatedAt
                        )
                    )
                }
            }

            val index = snapshot.index
            // People and places share one table, told apart by the type that each remote item
            // carries, and both are replaced in full.
            dao.deleteAllEntities()
            index.people.forEach { person ->
                dao.upsertEntity(
                    StoryEntity(
                        id = person.id,
                        userId = currentUserId,
                        type = person.type,
                        canonicalName = person.canonicalName,
                        confidence = person.confidence,
                        createdAt = person.createdAt,
                        updatedAt = person.updatedAt
                    )
                )
            }
            index.places.forEach { place ->
                dao.upsertEntity(
                    StoryEntity(
                        id = place.id,
                        userId = currentUserId,
                        type = place.type,
                        canonicalName = place.canonicalName,
                        confidence = place.confidence,
                        createdAt = place.createdAt,
                        updatedAt = place.updatedAt
                    )
                )
            }

            // Manuscripts are replaced in full. Tone and citationsJson are fixed values, not taken
            // from the server.
            dao.deleteAllManuscripts()
            snapshot.manuscripts.forEach { manuscript ->
                dao.upsertManuscript(
                    ManuscriptVersionEntity(
                        id = manuscript.id,
                        userId = currentUserId,
                        draftType = manuscript.draftType,
                        chapterKey = manuscript.chapterKey,
                        languageMode = manuscript.languageMode,
                        tone = "warm_reflective",
                        contentMarkdown = manuscript.contentMarkdown,
                        citationsJson = "[]",
                        createdAt = manuscript.createdAt
                    )
                )
            }

            // Only a successful order fetch replaces the local orders. A failure logs a warning
            // and keeps the old orders, while the other tables are still refreshed.
            snapshot.publishingOrders.onSuccess { orders ->
                dao.deleteAllPublishingOrders()
                orders.forEach { order ->
                    dao.upsertPublishingOrder(
                        PublishingOrderEntity(
                            id = order.id,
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
                Log.w(TAG, "Publishing orders sync skipped: ${error.message}")
            }
        }
    }

    // Tries the signed-URL upload first and falls back to the legacy multipart upload.
    private suspend fun uploadAudioForNote(noteId: String, file: File) {
        // Both upload paths label the file as audio/mp4.
        val contentType = "audio/mp4"

        try {
            val linkResponse = api.createAudioUploadUrl(
                AudioUploadUrlRequest(noteId, file.name),
            )
            val putResponse = api.uploadToSignedUrl(
                linkResponse.uploadUrl,
                file.asRequestBody(contentType.toMediaType()),
            )
            // A non-2xx PUT is turned into an exception so that control reaches the multipart
            // fallback.
            if (!putResponse.isSuccessful) {
                throw IllegalStateException("signed_upload_failed: HTTP ${putResponse.code()} ${putResponse.message()}")
            }
            api.completeAudioUpload(
                AudioUploadCompleteRequest(
                    noteId,
                    linkResponse.storageUri,
                ),
            )
            return
        } catch (signedException: Throwable) {
            try {
                val noteIdBody = noteId.toRequestBody("text/plain".toMediaType())
                val filePart = MultipartBody.Part.createFormData(
                    "audio",
                    file.name,
                    file.asRequestBody(contentType.toMediaType()),
                )
                api.uploadAudio(
                    noteIdBody,
                    filePart,
                )
            } catch (legacyException: Throwable) {
                // When both paths fail, the single error names both causes, as in
                // "audio_upload_failed: signed=…; legacy=…", and keeps the multipart failure as
                // its cause.
                throw IllegalStateException(
                    "audio_upload_failed: signed=${signedException.message}; legacy=${legacyException.message}",
                    legacyException,
                )
            }
        }
    }

    /**
     * Uses the default clearSavedCredentials = true, so clearAll is called, unlike signOut.
     */
    suspend fun deleteAllLocalData() {
        clearLocalCache(clearAuth = true)
    }

    /**
     * Deletes follow-ups, event links, events, entities, transcripts, manuscripts, orders and
     * images before the notes themselves. With clearAuth false, the session and token stay, which
     * the sign-in paths rely on.
     */
    private suspend fun clearLocalCache(
        clearAuth: Boolean,
        clearSavedCredentials: Boolean = true,
    ) {
        dao.deleteAllFollowups()
        dao.deleteAllEventLinks()
        dao.deleteAllEvents()
        dao.deleteAllEntities()
        dao.deleteAllTranscripts()
        dao.deleteAllManuscripts()
        dao.deleteAllPublishingOrders()
        dao.deleteAllNoteImages()
        dao.deleteAllNotes()

        if (clearAuth) {
            if (clearSavedCredentials) {
                authSessionStore.clearAll()
            } else {
                authSessionStore.clearSessionOnly()
            }
            // The in-memory token is cleared too; otherwise later requests would still send it
            // after the stored session is gone.
            AuthTokenHolder.accessToken = null
        }
    }

    // Regenerates the outline and every already existing chapter and full draft.
    internal suspend fun refreshDraftsAfterStoryChange() {
        // Has no withAuth of its own. In syncNoteToBackend it runs inside that caller's
        // authenticated block. With no manuscripts on the server it returns without generating
        // anything.
        val existing = api.getManuscripts().versions
        if (existing.isEmpty()) return

        val languageMode = getPreferredLanguageMode()
        api.generateOutline(GenerateOutlineRequest(languageMode = languageMode))

        // Regenerates each chapter key once. For example, versions with keys " ch1", "ch1" and
        // "ch2" trigger two chapter requests, for ch1 and ch2. Keys that are null or blank are
        // skipped, and the draft type is compared ignoring case.
        existing
            .asSequence()
            .filter { it.draftType.equals("chapter", ignoreCase = true) }
            .mapNotNull { it.chapterKey?.trim() }
            .filter { it.isNotEmpty() }
            .distinct()
            .forEach { chapterKey ->
                api.generateChapter(
                    GenerateChapterRequest(chapterKey = chapterKey, languageMode = languageMode)
                )
            }

        if (existing.any { it.draftType.equals("full", ignoreCase = true) }) {
            api.generateFullDraft(GenerateFullDraftRequest(languageMode = languageMode))
        }
    }

    private suspend fun deleteLocalNoteCascade(noteId: String, pruneOrphans: Boolean) {
        val note = dao.getNote(noteId)
        dao.deleteFollowupsByNoteId(noteId)
        dao.deleteTranscriptsByNoteId(noteId)
        dao.deleteEventLinksByNoteId(noteId)
        dao.deleteNoteImagesByNoteId(noteId)
        dao.deleteNoteById(noteId)
        if (pruneOrphans) {
            dao.deleteOrphanEvents()
            dao.deleteOrphanContradictions()
        }
        // With no notes left, everything derived from them is cleared as well.
        if (dao.countNotes() == 0) {
            dao.deleteAllFollowups()
            dao.deleteAllEventLinks()
            dao.deleteAllEvents()
            dao.deleteAllEntities()
            dao.deleteAllTranscripts()
            dao.deleteAllManuscripts()
            dao.deleteAllPublishingOrders()
            dao.deleteAllNoteImages()
        }
        note?.localFilePath?.takeIf { it.isNotBlank() }?.let { file ->
            runCatching {
                val f = File(file)
                if (f.exists()) f.delete()
            }
        }
    }

    /**
     * Groups the remote results that refreshRemoteSnapshot writes. A null timeline leaves the
     * local events alone, and the publishing orders stay wrapped as a Result so that their failure
     * alone does not abort the refresh.
     */
    internal data class SnapshotBundle(
        val timeline: TimelinePayload?,
        val index: IndexResponse,
        val manuscripts: List<RemoteManuscript>,
        val publishingOrders: Result<List<RemotePublishingOrder>>,
    )

    // Removes an event together with its dependent rows; optionally prunes orphans afterwards.
    private suspend fun deleteLocalEventCascade(eventId: String, pruneOrphans: Boolean) {
        /**
         * Dependent follow-ups, links and contradictions are deleted before the event row.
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

    private companion object {
        const val TAG = "BiographerRepository"
        /** Sentinel path for notes entered by hand (no local capture file). */
        const val TYPED_NOTE_PATH = "typed://manual_entry"
        /**
         * Together these set the caption wait: 10 checks, each after a 2000 ms pause.
         */
        const val CAPTION_POLL_ATTEMPTS = 10
        const val CAPTION_POLL_INTERVAL_MS = 2_000L
    }
}

/**
 * Only holds values. As in any data class, equality compares voiceChunks through List.equals, and
 * ByteArray elements match only when they are the same array instance.
 */
data class EventSubmission(
    val typedText: String,
    val typedTimeMinutes: Int?,
    val typedDateIso: String?,
    val voiceChunks: List<ByteArray>
)

data class UserImportReviewEntry(
    val inboxId: Long,
    val preview: String,
    val status: String
)

/**
 * Carries its review entries inline, so one instance describes the job's counts together with its
 * pending review items.
 */
data class UserImportJob(
    val jobId: Long,
    val sourceType: String,
    val status: String,
    val importedEntryCount: Int,
    val pendingReviewCount: Int,
    val latestEntryIso: String?,
    val reviewEntries: List<UserImportReviewEntry>
)
