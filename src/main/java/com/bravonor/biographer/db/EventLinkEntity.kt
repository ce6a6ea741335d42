package com.bravonor.biographer.db

/**
 * Ties an event to a note and transcript; linkType defaults to "supporting".
 */
data class EventLinkEntity(
    val id: String,
    val eventId: String,
    val noteId: String,
    val transcriptId: String,
    val quoteSnippet: String,
    val confidence: Double,
    val linkType: String = "supporting",
    val createdAt: String,
)
