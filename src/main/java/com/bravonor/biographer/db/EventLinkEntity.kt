/*
 * Room entity storing links from an event to a note and a transcript.
 */
package com.bravonor.biographer.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Only linkType has a default, which is "supporting"; every other column needs a value on insert.
 */
@Entity(tableName = "event_links")
data class EventLinkEntity(
    @PrimaryKey val id: String,
    val eventId: String,
    val noteId: String,
    val transcriptId: String,
    val quoteSnippet: String,
    val confidence: Double,
    val linkType: String = "supporting",
    val createdAt: String,
)
