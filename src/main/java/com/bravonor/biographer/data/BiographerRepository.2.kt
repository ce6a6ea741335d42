package com.bravonor.biographer.data

import android.content.Context
import com.bravonor.biographer.network.ApiFactory
import com.bravonor.biographer.network.PasswordAuthRequest
import com.bravonor.biographer.network.UpdatePasswordRequest
import java.io.File
import retrofit2.HttpException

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

data class UserImportJob(
    val jobId: Long,
    val sourceType: String,
    val status: String,
    val importedEntryCount: Int,
    val pendingReviewCount: Int,
    val latestEntryIso: String?,
    val reviewEntries: List<UserImportReviewEntry>
)

class BiographerRepository private constructor(private val context: Context) {
    private val cache = AppCache.get(context)
    private val authSessionStore = AuthSessionStore(context)
    private val api = ApiFactory.createApi(tokenProvider = {
        authSessionStore.loadAccessToken()
    })
    private val remoteDataSource by lazy {
        RemoteSnapshotDataSource(
            api = api
        )
    }
    private val voiceAccumulator by lazy {
        VoiceAccumulator(
            outputDir = File(context.cacheDir, "voice-chunks"),
            energyThreshold = 0.045
        )
    }

    suspend fun signUpWithEmailPassword(email: String, password: String) {
        val normalizedEmail = email.trim()
        require(normalizedEmail.isNotBlank() && password.isNotBlank()) {
            "Email and password are required"
        }
        // HTTP failures are rethrown with the server's error detail as the message.
        val session = try {
            runAuthRequestWithEndpointFallback { requestApi ->
                requestApi.signUp(
                    PasswordAuthRequest(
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
            // Keep successful auth and surface sync errors at the UI layer.
        }
    }

    suspend fun signInWithEmailPassword(email: String, password: String) {
        val normalizedEmail = email.trim()
        require(normalizedEmail.isNotBlank() && password.isNotBlank()) {
            "Email and password are required"
        }
        val session = try {
            runAuthRequestWithEndpointFallback { requestApi ->
                requestApi.signIn(
                    PasswordAuthRequest(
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

    suspend fun signInWithSavedEmailPassword() {
        val credentials =
            authSessionStore.loadEmailPasswordCredentials()
                ?: error("No saved email/password credentials")
        val session = try {
            runAuthRequestWithEndpointFallback { requestApi ->
                requestApi.signIn(
                    PasswordAuthRequest(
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

    suspend fun signOut() {
        clearLocalCache(clearAuth = true, clearSavedCredentials = false)
    }

    suspend fun getCurrentUserEmail(): String? {
        return withAuth {
            api.me().email ?: authSessionStore.loadSavedEmail()
        }
    }

    suspend fun updatePassword(newPassword: String) {
        withAuth {
            api.updatePassword(UpdatePasswordRequest(newPassword))
        }
    }

    private companion object
}
