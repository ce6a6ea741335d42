/*
 * Request body for extracting facts from a note; the transcript id is optional and the language
 * defaults to english.
 */
package com.bravonor.biographer.network

data class ExtractFactsRequest(
    val noteId: String,
    val transcriptId: String? = null,
    val languageMode: String = "english"
)
