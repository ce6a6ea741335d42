/*
 * Room entity storing one saved manuscript draft per row, keyed by a string id.
 */
package com.bravonor.biographer.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Only chapterKey may be null; it defaults to null when omitted.
 */
@Entity(tableName = "manuscript_versions")
data class ManuscriptVersionEntity(
    @PrimaryKey val id: String,
    val userId: String,
    val draftType: String,
    val chapterKey: String? = null,
    val languageMode: String,
    val tone: String,
    val contentMarkdown: String,
    val citationsJson: String,
    val createdAt: String,
)
