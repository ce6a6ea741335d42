/*
 * Wraps a list of RemoteNote values under the JSON key notes.
 */
package com.bravonor.biographer.network

data class NotesListResponse(
    val notes: List<RemoteNote>
)
