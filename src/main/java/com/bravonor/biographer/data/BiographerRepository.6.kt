package com.bravonor.biographer.data

import com.bravonor.biographer.network.BiographerApi
import com.bravonor.biographer.network.EnqueueJobResponse
import com.bravonor.biographer.network.GenerateOutlineRequest
import com.bravonor.biographer.network.RecaptionUncaptionedImagesRequest
import java.io.File
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

// Note image operations (upload, generate, edit, delete, recaption, caption update),
// uncaptioned-image recaption and outline generation, all run through withAuth.
class BiographerRepository(
    private val dao: BiographerDao,
    private val api: BiographerApi
) {
    private companion object

    suspend fun uploadNoteImage(noteId: String, imageFile: File): Result<Unit> = withAuth {
        // Ids held before the request let the image it adds be found after the sync by set
        // difference.
        val previousIds = dao.getImagesForNote(noteId).map { it.id }.toSet()
        val requestFile = imageFile.asRequestBody("image/jpeg".toMediaTypeOrNull())
        val body = MultipartBody.Part.createFormData("file", imageFile.name, requestFile)
        api.uploadNoteImage(noteId, body)
        syncNoteImages(noteId)
        // Only the first id not seen before is taken. If the sync shows no new id, no caption
        // polling happens.
        val newRemoteImage = dao.getImagesForNote(noteId).firstOrNull { it.id !in previousIds }
        newRemoteImage?.let {
            // A caption that is already present needs no wait, so polling runs only while it is
            // pending.
            if (it.isCaptionPending) {
                pollNoteImageCaptionUntilReady(noteId, it.id)
            }
        }
        Result.success(Unit)
    }

    suspend fun generateNoteImage(noteId: String, prompt: String): Result<Unit> = withAuth {
        val previousIds = dao.getImagesForNote(noteId).map { it.id }.toSet()
        api.generateNoteImage(noteId, com.bravonor.biographer.network.GenerateImageRequest(prompt))
        syncNoteImages(noteId)
        val newRemoteImage = dao.getImagesForNote(noteId).firstOrNull { it.id !in previousIds }
        newRemoteImage?.let {
            if (it.isCaptionPending) {
                pollNoteImageCaptionUntilReady(noteId, it.id)
            }
        }
        Result.success(Unit)
    }

    suspend fun editNoteImage(noteId: String, sourceImageId: String, prompt: String): Result<Unit> = withAuth {
        val previousIds = dao.getImagesForNote(noteId).map { it.id }.toSet()
        api.editNoteImage(noteId, com.bravonor.biographer.network.EditImageRequest(sourceImageId, prompt))
        syncNoteImages(noteId)
        val newRemoteImage = dao.getImagesForNote(noteId).firstOrNull { it.id !in previousIds }
        newRemoteImage?.let {
            if (it.isCaptionPending) {
                pollNoteImageCaptionUntilReady(noteId, it.id)
            }
        }
        Result.success(Unit)
    }

    suspend fun deleteNoteImage(noteId: String, imageId: String): Result<Unit> = withAuth {
        // The server delete runs first, so if it throws, the local row stays.
        api.deleteNoteImage(noteId, imageId)
        dao.deleteNoteImage(imageId)
        dao.getImagesForNote(noteId).forEach { image ->
            dao.updateNoteImageSortOrder(image.id, image.sortOrder)
        }
        // Local image files are cleaned only after both the server and local deletes have run.
        cleanupLocalImageFilesBestEffort()
        Result.success(Unit)
    }

    suspend fun recaptionNoteImage(noteId: String, imageId: String): Result<Unit> = withAuth {
        api.recaptionNoteImage(noteId, imageId)
        // Waits for the new caption before reporting success, since the request alone does not
        // return it.
        pollNoteImageCaptionUntilReady(noteId, imageId)
        Result.success(Unit)
    }

    suspend fun updateNoteImageCaption(noteId: String, imageId: String, captionText: String): Result<Unit> = withAuth {
        api.updateNoteImageCaption(
            noteId,
            imageId,
            com.bravonor.biographer.network.UpdateNoteImageCaptionRequest(captionText)
        )
        // The local caption is written only after the server call returns.
        dao.updateNoteImageCaption(imageId, captionText)
        Result.success(Unit)
    }

    suspend fun recaptionUncaptionedNoteImages(noteId: String): Result<Unit> = withAuth {
        api.recaptionUncaptionedNoteImages(
            noteId,
            RecaptionUncaptionedImagesRequest(false, true)
        )
        syncNoteImages(noteId)
        // A failed snapshot refresh is reported through the returned result.
        runCatching { refreshRemoteSnapshot() }
    }

    suspend fun generateOutline(): EnqueueJobResponse = withAuth {
        // Returns the enqueue response without waiting for the outline itself.
        api.generateOutline(GenerateOutlineRequest(getPreferredLanguageMode()))
    }

}
