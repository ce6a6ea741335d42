/*
 * Uploads a cover image by first trying a signed flow: request an upload URL and asset record,
 * send the file to that URL, then confirm completion. If any step of that flow throws, it tries a
 * single multipart upload instead. Only when both paths fail does invoke throw, with both messages
 * in the exception. Afterwards the local file is deleted when its path marks it as a note image,
 * and only that cleanup step is wrapped in the returned Result.
 */
package com.bravonor.biographer.data

import com.bravonor.biographer.network.CoverAssetUploadCompleteRequest
import com.bravonor.biographer.network.CoverAssetUploadUrlRequest
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import java.io.File
import java.util.Locale

internal class UploadCoverAssetAction(
    private val repository: BiographerRepository,
    private val file: File,
) {
    suspend operator fun invoke(): Result<Unit> {
        require(file.exists()) { "File not found" }

        // The extension picks the media type, and any other or empty extension, such as "jpg" or
        // "bmp", falls through to image/jpeg.
        val extension = file.extension.lowercase(Locale.US)
        val uploadMediaType =
            when (extension) {
                "png" -> "image/png"
                "webp" -> "image/webp"
                "heic" -> "image/heic"
                "gif" -> "image/gif"
                else -> "image/jpeg"
            }.toMediaType()

        val signedResult =
            runCatching {
                val createResponse =
                    repository.api.createCoverAssetUploadUrl(
                        CoverAssetUploadUrlRequest(fileName = file.name),
                    )
                // Both the upload target and the asset record must be present; a null in either
                // throws inside runCatching and so triggers the multipart fallback.
                val uploadTarget = checkNotNull(createResponse.upload) { "Missing upload target" }
                val asset = checkNotNull(createResponse.asset) { "Missing cover asset record" }
                val uploadResponse =
                    repository.api.uploadToSignedUrl(
                        uploadUrl = uploadTarget.uploadUrl,
                        body = file.asRequestBody(uploadMediaType),
                    )
                // A non-2xx response from the signed URL becomes an exception, so it triggers the
                // fallback instead of marking the asset complete.
                check(uploadResponse.isSuccessful) { "signed_upload_failed: HTTP ${uploadResponse.code()} ${uploadResponse.message()}" }
                repository.api.completeCoverAssetUpload(
                    CoverAssetUploadCompleteRequest(
                        assetId = asset.id,
                        storageUri = uploadTarget.storageUri,
                    ),
                )
            }

        // Fall back to the legacy multipart upload when the signed upload fails.
        signedResult.exceptionOrNull()?.let { signedError ->
            val legacyResult =
                runCatching {
                    val imagePart =
                        MultipartBody.Part.createFormData(
                            name = "image",
                            filename = file.name,
                            body = file.asRequestBody(uploadMediaType),
                        )
                    repository.api.uploadCoverAsset(imagePart)
                }
            legacyResult.exceptionOrNull()?.let { legacyError ->
                throw IllegalStateException(
                    "cover_asset_upload_failed: signed=${signedError.message}; legacy=${legacyError.message}",
                    legacyError,
                )
            }
        }

        return runCatching {
            // Deletion runs whichever upload path succeeded, and the Boolean that delete returns
            // is discarded.
            if (file.exists() && file.absolutePath.contains("note_image_")) {
                file.delete()
            }
        }
    }
}
