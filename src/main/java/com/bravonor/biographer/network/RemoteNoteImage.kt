/*
 * Holds one image record tied to a note, as Gson reads it from server JSON, with fields for the
 * image itself and a separately tracked caption.
 */
package com.bravonor.biographer.network

import com.google.gson.annotations.SerializedName

/**
 * Every field except id, userId, noteId, kind, status and the two timestamps is declared nullable,
 * so those may hold null; the caption fields carry their own status, model, error and update time
 * apart from the image's.
 */
data class RemoteNoteImage(
    val id: String,
    @SerializedName("user_id")
    val userId: String,
    @SerializedName("note_id")
    val noteId: String,
    @SerializedName("origin_image_id")
    val originImageId: String?,
    val kind: String,
    val status: String,
    val prompt: String?,
    @SerializedName("storage_uri")
    val storageUri: String?,
    @SerializedName("view_url")
    val viewUrl: String?,
    @SerializedName("model_name")
    val modelName: String?,
    @SerializedName("provider_request_id")
    val providerRequestId: String?,
    @SerializedName("error_text")
    val errorText: String?,
    @SerializedName("caption_text")
    val captionText: String?,
    @SerializedName("caption_status")
    val captionStatus: String?,
    @SerializedName("caption_model_name")
    val captionModelName: String?,
    @SerializedName("caption_error_text")
    val captionErrorText: String?,
    @SerializedName("caption_updated_at")
    val captionUpdatedAt: String?,
    @SerializedName("created_at")
    val createdAt: String,
    @SerializedName("updated_at")
    val updatedAt: String
)
