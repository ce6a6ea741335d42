/*
 * Maps one recorded note to a Room row in the notes table, keyed by its string id.
 */
package com.bravonor.biographer.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Rows get status created, userId local_user and a null cloudAudioUrl when those arguments are
 * omitted.
 */
@Entity(tableName = "notes")
data class NoteEntity(
    @PrimaryKey val id: String,
    val userId: String = "local_user",
    val localFilePath: String,
    val cloudAudioUrl: String? = null,
    val recordedAt: String,
    val durationMs: Long,
    val deviceLocale: String,
    val status: String = "created",
    val createdAt: String,
    val updatedAt: String
)
