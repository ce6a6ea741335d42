package com.bravonor.biographer.data

import com.bravonor.biographer.db.BiographerDao
import com.bravonor.biographer.network.AudioUploadCompleteRequest
import com.bravonor.biographer.network.AudioUploadUrlRequest
import com.bravonor.biographer.network.AuthTokenHolder
import com.bravonor.biographer.network.BiographerApi
import java.io.File
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

class BiographerRepository(
    private val dao: BiographerDao,
    private val api: BiographerApi,
    private val authSessionStore: AuthSessionStore,
) {
    // Tries the signed-URL upload first and falls back to the legacy multipart upload.
    private suspend fun uploadAudioForNote(noteId: String, file: File) {
        val contentType = "audio/mp4"

        try {
            val linkResponse = api.createAudioUploadUrl(
                AudioUploadUrlRequest(noteId, file.name),
            )
            val putResponse = api.uploadToSignedUrl(
                linkResponse.uploadUrl,
                file.asRequestBody(contentType.toMediaType()),
            )
            // A non-2xx PUT response does not throw by itself, so it is turned into an exception
            // to reach the fallback.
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
                // The message keeps both failure reasons, but only the legacy exception is chained
                // as the cause.
                throw IllegalStateException(
                    "audio_upload_failed: signed=${signedException.message}; legacy=${legacyException.message}",
                    legacyException,
                )
            }
        }
    }

    suspend fun deleteAllLocalData() {
        // Uses the default, so saved credentials are wiped along with the session.
        clearLocalCache(clearAuth = true)
    }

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
            // The in-memory token is cleared alongside the stored session.
            AuthTokenHolder.setAccessToken(null)
        }
    }

    private companion object
}
