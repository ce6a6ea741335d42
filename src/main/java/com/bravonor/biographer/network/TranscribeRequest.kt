/*
 * Pairs a note id and source with two optional strings that default to null.
 */
package com.bravonor.biographer.network

data class TranscribeRequest(
    val noteId: String,
    val source: String,
    val onDeviceRawTranscript: String? = null,
    val rerunOf: String? = null
)
