/*
 * Both transcripts default to null, while reprocess defaults to true and languageMode to "english"
 * when a caller omits them.
 */
package com.bravonor.biographer.network

data class UpdateTranscriptRequest(
    val cleanedTranscript: String? = null,
    val rawTranscript:     String? = null,
    val reprocess:         Boolean = true,
    val languageMode:      String  = "english",
)
