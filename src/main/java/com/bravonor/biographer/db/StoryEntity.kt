package com.bravonor.biographer.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Room maps this class to the entities table. altNamesJson defaults to an empty JSON array, and
 * confidence defaults to 0.5.
 */
@Entity(tableName = "entities")
data class StoryEntity(
    @PrimaryKey
    val id: String,

    @ColumnInfo(name = "user_id")
    val userId: String,

    val type: String,

    @ColumnInfo(name = "canonical_name")
    val canonicalName: String,

    @ColumnInfo(name = "alt_names_json")
    val altNamesJson: String = "[]",

    val confidence: Double = 0.5,

    @ColumnInfo(name = "created_at")
    val createdAt: String,

    @ColumnInfo(name = "updatedAt")
    val updatedAt: String
)
