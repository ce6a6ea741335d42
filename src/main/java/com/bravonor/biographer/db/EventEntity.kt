/*
 * Room row for one timeline event, with optional dates, ages and descriptive fields.
 */
package com.bravonor.biographer.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * status defaults to 'active', the only status the timeline query returns; tagsJson defaults to an
 * empty JSON object.
 */
@Entity(tableName = "events")
data class EventEntity(
    @PrimaryKey val id: String,
    val userId: String,
    val canonicalEventId: String? = null,
    val title: String,
    val description: String,
    val startDate: String? = null,
    val endDate: String? = null,
    val ageStart: Int? = null,
    val ageEnd: Int? = null,
    val timePrecision: String = "unknown",
    val temporalHint: String? = null,
    val emotionalTone: String? = null,
    val theme: String? = null,
    val tagsJson: String = "{}",
    val confidence: Double,
    val uncertaintyNote: String? = null,
    val status: String = "active",
    val createdAt: String,
    val updatedAt: String,
)
