package com.bravonor.biographer.db

/**
 * eventId is optional; status defaults to "pending" and both answer fields to null.
 */
data class FollowupEntity(
    val id: String,
    val eventId: String? = null,
    val noteId: String,
    val questionText: String,
    val reason: String,
    val status: String = "pending",
    val answerText: String? = null,
    val answerNoteId: String? = null,
    val createdAt: String,
    val updatedAt: String,
)
