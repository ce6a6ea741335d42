/*
 * Deletes a draft manuscript by id and puts that id in the status message.
 */
package com.bravonor.biographer.viewmodel

internal suspend fun MainViewModel.deleteDraftManuscript(manuscriptId: String) {
    repository.deleteDraft(manuscriptId)
    _status.value = "Deleted draft $manuscriptId"
}
