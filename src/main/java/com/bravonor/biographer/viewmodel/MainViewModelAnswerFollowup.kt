/*
 * Saves a follow-up answer, then re-syncs the given note's detail before setting status.
 */
package com.bravonor.biographer.viewmodel

internal suspend fun MainViewModel.saveFollowupAnswer(followupId: String, answerText: String, noteId: String) {
    repository.answerFollowup(followupId, answerText, noteId)
    repository.syncNoteDetail(noteId)
    _status.value = "Answered follow-up"
}
