package com.bravonor.biographer.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.bravonor.biographer.data.BiographerRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = BiographerRepository(application)
    private val _status = MutableStateFlow("Ready")
    /**
     * Null means no external URL is pending.
     */
    private val _pendingExternalUrl = MutableStateFlow<String?>(null)

    fun refreshLuluPublishingOrderStatuses() {
        // Work runs on the IO dispatcher, off the main thread, and is cancelled with
        // viewModelScope when this ViewModel is cleared.
        viewModelScope.launch(Dispatchers.IO) {
            runWithProgress("Refreshing print order statuses...") {
                refreshAllLuluOrderStatuses()
            }.onFailure {
                // Only failures change the status here; an exception with a null message shows as
                // the text "null".
                _status.value = "Print status refresh failed: ${it.message}"
            }
        }
    }

    fun clearFailedPublishingOrders() {
        viewModelScope.launch(Dispatchers.IO) {
            runWithProgress("Clearing failed publishing orders...") {
                clearFailedLuluOrders()
            }.onFailure {
                _status.value = "Clear failed orders failed: ${it.message}"
            }
        }
    }

    fun pollLuluPublishingOrderStatusesSilently() {
        // This skips runWithProgress, so polling never changes the status text.
        viewModelScope.launch(Dispatchers.IO) {
            // Failures are ignored; no status message is shown.
            runCatching {
                repository.pollLuluPublishingOrderStatuses(true)
            }
        }
    }

    fun orderAudiobook(
        manuscriptId: String,
        voiceSampleUri: String,
        consentAudioUri: String = "",
    ) {
        viewModelScope.launch(Dispatchers.IO) {
            runWithProgress("Creating audiobook order...") {
                createAudiobookOrder(manuscriptId, voiceSampleUri, consentAudioUri)
            }.onFailure {
                _status.value = "Audiobook order failed: ${it.message}"
            }
        }
    }

    fun downloadAudiobook(orderId: String) {
        viewModelScope.launch(Dispatchers.IO) {
            runWithProgress("Preparing audiobook download...") {
                prepareAudiobookDownload(orderId)
            }.onFailure {
                _status.value = "Audiobook download failed: ${it.message}"
            }
        }
    }

    /**
     * Resetting to null marks the URL as handled, so an observer does not act on the same URL
     * twice.
     */
    fun consumePendingExternalUrl() {
        _pendingExternalUrl.value = null
    }

    fun deleteDraft(manuscriptId: String) {
        viewModelScope.launch(Dispatchers.IO) {
            runWithProgress("Deleting draft...") {
                deleteDraftManuscript(manuscriptId)
            }.onFailure {
                _status.value = "Delete draft failed: ${it.message}"
            }
        }
    }

    fun answerFollowup(followupId: String, noteId: String, answerText: String) {
        viewModelScope.launch(Dispatchers.IO) {
            runWithProgress("Saving answer...") {
                // Arguments go in as followup id, answer text, note id, which is not the order of
                // this function's own parameters.
                saveFollowupAnswer(followupId, answerText, noteId)
            }.onFailure {
                _status.value = "Answer failed: ${it.message}"
            }
        }
    }

    fun syncNoteImages(noteId: String) {
        viewModelScope.launch(Dispatchers.IO) {
            runWithProgress("Refreshing photos...") {
                refreshNotePhotos(noteId)
            }.onFailure {
                _status.value = "Photo refresh failed: ${it.message}"
            }
        }
    }

}
