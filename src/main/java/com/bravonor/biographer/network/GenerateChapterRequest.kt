/*
 * Request body that generates one chapter by its key, with the language defaulting to english.
 */
package com.bravonor.biographer.network

data class GenerateChapterRequest(
    val chapterKey: String,
    val languageMode: String = "english"
)
