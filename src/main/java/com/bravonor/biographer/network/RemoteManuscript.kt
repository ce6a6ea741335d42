/*
 * Describes one manuscript draft in a JSON payload, with its text carried as markdown under
 * content_markdown.
 */
package com.bravonor.biographer.network

import com.google.gson.annotations.SerializedName

/**
 * Only chapterKey may be null.
 */
data class RemoteManuscript(
    val id: String,
    @SerializedName("draft_type") val draftType: String,
    @SerializedName("chapter_key") val chapterKey: String?,
    @SerializedName("language_mode") val languageMode: String,
    @SerializedName("content_markdown") val contentMarkdown: String,
    @SerializedName("created_at") val createdAt: String
)
