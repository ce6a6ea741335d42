/*
 * Wraps one RemoteNote under the key note, which may be null.
 */
package com.bravonor.biographer.network

data class NoteResponse(
    val note: RemoteNote?
)
