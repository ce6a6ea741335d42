package com.bravonor.biographer.db

/**
 * chapterKey alone may be null; every other field must be supplied.
 */
data class ManuscriptVersionEntity(
    val id: String,
    val userId: String,
    val draftType: String,
    val chapterKey: String? = null,
    val languageMode: String,
    val tone: String,
    val contentMarkdown: String,
    val citationsJson: String,
    val createdAt: String,
)
