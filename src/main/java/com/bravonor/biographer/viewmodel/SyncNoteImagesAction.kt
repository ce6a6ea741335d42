/*
 * Syncs one note's images via the repository and returns its Result directly.
 */
package com.bravonor.biographer.viewmodel

internal class SyncNoteImagesAction(
    private val model: MainViewModel,
    private val noteId: String,
) {
    suspend fun execute(): Result<Unit> = model.repository.syncNoteImages(noteId)
}
