/*
 * Uploads a note's image through a three-step signed-URL flow (request a target, send the file,
 * confirm it), and falls back to one multipart call if any step throws or storage rejects the
 * file. If both paths fail, a single exception carries both messages. Otherwise the note's images
 * are synced and a temporary file is deleted, with a failed delete returned as a failed Result.
 */
package com.bravonor.biographer.data

import com.bravonor.biographer.network.NoteImageUploadCompleteRequest
import com.bravonor.biographer.network.NoteImageUploadUrlRequest
import java.io.File
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

internal suspend fun BiographerRepository.uploadNoteImageWithFallback(file: File, noteId: String): Result<Unit> {
    // The extension is matched case-insensitively, and anything else, including no extension, is
    // sent as image/jpeg, so photo.HEIC goes as image/jpeg.
    val mediaType = when (file.extension.lowercase()) {
        "png" -> "image/png"
        "webp" -> "image/webp"
        "gif" -> "image/gif"
        else -> "image/jpeg"
    }.toMediaType()

    val signedUploadError = runCatching {
        val uploadRequest = api.createNoteImageUploadUrl(
            noteId = noteId,
            req = NoteImageUploadUrlRequest(fileName = file.name)
        )
        val upload = uploadRequest.upload ?: error("Missing upload target")
        val imageRecord = uploadRequest.image ?: error("Missing image record")
        val uploadResponse = api.uploadToSignedUrl(
            uploadUrl = upload.uploadUrl,
            body = file.asRequestBody(mediaType)
        )
        // A non-2xx storage response has to become an exception, or completion would be confirmed
        // for a file that was never stored.
        if (!uploadResponse.isSuccessful) {
            error("signed_upload_failed: HTTP ${uploadResponse.code()} ${uploadResponse.message()}")
        }
        api.completeNoteImageUpload(
            noteId = noteId,
            req = NoteImageUploadCompleteRequest(
                imageId = imageRecord.id,
                storageUri = upload.storageUri
            )
        )
    }.exceptionOrNull()

    // Fall back to the legacy multipart upload when the signed-URL flow fails.
    if (signedUploadError != null) {
        try {
            val form = MultipartBody.Part.createFormData(
                name = "image",
                filename = file.name,
                body = file.asRequestBody(mediaType)
            )
            api.uploadNoteImage(noteId, form)
        } catch (legacyError: Throwable) {
            // The legacy error is kept as the cause.
            throw IllegalStateException(
                "note_image_upload_failed: signed=${signedUploadError.message}; legacy=${legacyError.message}",
                legacyError
            )
        }
    }

    syncNoteImages(noteId)
    // Only temporary note image files are removed after upload.
    return runCatching {
        // A false return from delete is not treated as a failure.
        if (file.exists() && file.absolutePath.contains("note_image_")) {
            file.delete()
        }
    }
}
