/*
 * Defaults the language to english, format to an empty map, voice sample to null and consent to
 * true.
 */
package com.bravonor.biographer.network

data class OrderAudiobookRequest(
    val manuscriptId: String? = null,
    val languageMode: String = "english",
    val format: Map<String, Any> = emptyMap(),
    val voiceSampleUri: String? = null,
    val voiceConsent: Boolean = true
)
