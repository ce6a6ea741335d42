/*
 * Room keeps each transcript as a row of the transcripts table, linked to a note through the
 * noteId column and holding both the raw and the cleaned text.
 */
package com.bravonor.biographer.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A new row defaults to is_latest set to true with no rerun_of value, and createdAt is stored as a
 * string rather than a date type.
 */
@Entity(tableName = "transcripts")
data class TranscriptEntity(
    @PrimaryKey
    val id: String,

    @ColumnInfo(name = "noteId")
    val noteId: String,

    val engine: String,

    @ColumnInfo(name = "raw_transcript")
    val rawTranscript: String,

    @ColumnInfo(name = "cleaned_transcript")
    val cleanedTranscript: String,

    val language: String,

    @ColumnInfo(name = "is_latest")
    val isLatest: Boolean = true,

    @ColumnInfo(name = "rerun_of")
    val rerunOf: String? = null,

    @ColumnInfo(name = "createdAt")
    val createdAt: String
)
