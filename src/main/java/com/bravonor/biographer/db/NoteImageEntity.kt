package com.bravonor.biographer.db

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.time.Instant

/**
 * Room table note_images. noteId has no declared foreign key, so deleting a note leaves its
 * images; caption fields stay null until set.
 */
@Entity(tableName = "note_images")
data class NoteImageEntity(
    @PrimaryKey val id: String,
    val userId: String,
    val noteId: String,
    val originImageId: String? = null,
    val kind: String,
    val status: String,
    val prompt: String? = null,
    val storageUri: String? = null,
    val viewUrl: String? = null,
    val modelName: String? = null,
    val providerRequestId: String? = null,
    val errorText: String? = null,
    val captionText: String? = null,
    val captionStatus: String? = null,
    val captionModelName: String? = null,
    val captionErrorText: String? = null,
    val captionUpdatedAt: String? = null,
    val createdAt: String,
    val updatedAt: String,
    /** Position among the note's images; observeNoteImages sorts by it. */
    val sortOrder: Int = 0,
    /** createdAt as epoch millis for sorting, 0 when it is not an ISO-8601 instant. */
    val createdAtEpochMillis: Long = runCatching { Instant.parse(createdAt).toEpochMilli() }.getOrDefault(0L),
) {
    /** True while the backend is still writing the caption. */
    val isCaptionPending: Boolean
        get() = captionStatus == "pending" || captionStatus == "queued" || captionStatus == "processing"
}
