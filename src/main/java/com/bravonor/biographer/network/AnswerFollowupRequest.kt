/*
 * Request body carrying answer text and an optional note id.
 */
package com.bravonor.biographer.network

data class AnswerFollowupRequest(
    val answerText: String,
    val answerNoteId: String? = null,
)
