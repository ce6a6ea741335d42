package com.bravonor.biographer.data

import com.bravonor.biographer.db.BiographerDao
import com.bravonor.biographer.db.EventEntity
import com.bravonor.biographer.db.FollowupEntity
import com.bravonor.biographer.db.ManuscriptVersionEntity
import com.bravonor.biographer.db.NoteEntity
import com.bravonor.biographer.db.NoteImageEntity
import com.bravonor.biographer.db.PublishingOrderEntity
import com.bravonor.biographer.db.StoryEntity
import com.bravonor.biographer.db.TranscriptEntity
import com.bravonor.biographer.network.ApiClient
import com.bravonor.biographer.network.AuthRefreshRequest
import com.bravonor.biographer.network.AuthSessionResponse
import com.bravonor.biographer.network.AuthTokenHolder
import com.bravonor.biographer.network.BiographerApi
import java.time.Instant
import kotlinx.coroutines.flow.Flow
import retrofit2.HttpException

class BiographerRepository(
    private val dao: BiographerDao,
    private val authSessionStore: AuthSessionStore,
) {
    private val api: BiographerApi = ApiClient.api

    val notes: Flow<List<NoteEntity>> = dao.observeNotes()
    val timelineEvents: Flow<List<EventEntity>> = dao.observeTimelineEvents()
    val people: Flow<List<StoryEntity>> = dao.observePeople()
    val places: Flow<List<StoryEntity>> = dao.observePlaces()
    val manuscripts: Flow<List<ManuscriptVersionEntity>> = dao.observeManuscripts()
    val publishingOrders: Flow<List<PublishingOrderEntity>> = dao.observePublishingOrders()
    val allNoteImages: Flow<List<NoteImageEntity>> = dao.observeAllNoteImages()

    fun transcriptsForNote(noteId: String): Flow<List<TranscriptEntity>> = dao.observeTranscripts(noteId)

    fun followupsForNote(noteId: String): Flow<List<FollowupEntity>> = dao.observeFollowups(noteId)
    fun noteImagesForNote(noteId: String): Flow<List<NoteImageEntity>> = dao.observeNoteImages(noteId)

    /**
     * True whenever a session is stored, even an expired one.
     */
    fun hasSavedSession(): Boolean = authSessionStore.load() != null

    fun hasSavedBiometricCredentials(): Boolean = authSessionStore.hasSavedEmailPasswordCredentials()

    fun getSavedEmail(): String? = authSessionStore.loadSavedEmail()

    fun getPreferredLanguageMode(): String = authSessionStore.loadLanguageMode()

    fun setPreferredLanguageMode(languageMode: String) {
        authSessionStore.saveLanguageMode(languageMode)
    }

    private fun saveSession(session: AuthSessionResponse) {
        authSessionStore.save(
            AuthSessionStore.AuthSession(
                accessToken = session.accessToken,
                refreshToken = session.refreshToken,
                expiresAt = session.expiresAt,
                userId = session.user.id,
            )
        )
        // Updates the in-memory token after persisting, so later requests send the refreshed
        // token.
        AuthTokenHolder.accessToken = session.accessToken
    }

    private suspend fun ensureAuthenticated() {
        val nowEpoch = Instant.now().epochSecond
        val session = authSessionStore.load() ?: throw IllegalStateException("No active session. Sign in from Settings.")
        // Loads the stored token even when no refresh happens, so requests after a restart are
        // authorized.
        AuthTokenHolder.accessToken = session.accessToken

        // Refresh when the token expires within 60 seconds; for example, now=1000 and
        // expiresAt=1060 refreshes. A null expiry never triggers a refresh.
        val shouldRefresh = session.expiresAt?.let { expiresAt ->
            expiresAt <= nowEpoch + 60
        } ?: false

        if (shouldRefresh && !session.refreshToken.isNullOrBlank()) {
            val refreshed = api.authRefresh(AuthRefreshRequest(refreshToken = session.refreshToken))
            saveSession(refreshed)
        }
    }

    /**
     * Any refresh failure returns false instead of throwing, so withAuth reports the original 401.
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
     * Retries the block only once, after a 401 and a successful refresh. An error from that retry
     * is not wrapped. Other HTTP codes are rethrown as IllegalStateException.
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
     * Tries each candidate in order, and the first success becomes the active base URL. A 404 or a
     * route-mismatch 401 moves on to the next candidate. Any other error stops the loop.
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
                ApiClient.activeBaseUrl = baseUrl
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
        // When every candidate fails, a 404 is reported before a 401. The generic error is used
        // only when no HTTP error was recorded, for example when there are no candidates.
        throw last404 ?: last401 ?: IllegalStateException(
            "Auth endpoint lookup failed for backend '${ApiClient.activeDebugBaseUrl}'",
        )
    }

    private companion object {
        const val TAG = "BiographerRepository"
        /** Sentinel path for notes entered by hand (no local capture file). */
        const val TYPED_NOTE_PATH = "typed://manual_entry"
    }
}
