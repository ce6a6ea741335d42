/*
 * Deletes a note, running the repository call on Dispatchers.IO; it sets no status.
 */
package com.bravonor.biographer.viewmodel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainViewModel.deleteNoteBody(noteId: String) {
    withContext(Dispatchers.IO) {
        repository.deleteNote(noteId)
    }
}
