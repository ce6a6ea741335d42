package com.bravonor.biographer.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * eventId is optional; status defaults to "pending" and both answer fields to null.
 */
@Entity(tableName = "followups")
data class FollowupEntity(
    @PrimaryKey val id: String,
    val eventId: String? = null,
    val noteId: String,
    val questionText: String,
    val reason: String,
    val status: String = "pending",
    val answerText: String? = null,
    val answerNoteId: String? = null,
    val createdAt: String,
    val updatedAt: String,
    /** Position of the question among the note's follow-ups; observeFollowups sorts by it. */
    val roundOrder: Int = 0,
)
