package com.bravonor.biographer.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Starts empty; each operation overwrites it, so only the latest message remains.
     */
    private val _status = MutableStateFlow("")

    fun rerunCloudTranscription(noteId: String) {
        // Requests run on the IO dispatcher; a failure becomes a status message.
        viewModelScope.launch(Dispatchers.IO) {
            runWithProgress("Re-running transcription...") {
                rerunCloudTranscriptionRequest(noteId)
            }.onFailure {
                _status.value = "Re-run failed: ${it.message}"
            }
        }
    }

    fun saveTranscriptEdit(noteId: String, transcriptId: String, cleanedTranscript: String) {
        viewModelScope.launch(Dispatchers.IO) {
            runWithProgress("Saving transcript edit...") {
                saveTranscriptEditRequest(noteId, transcriptId, cleanedTranscript)
            }.onFailure {
                _status.value = "Transcript save failed: ${it.message}"
            }
        }
    }

    fun syncNoteDetail(noteId: String) {
        viewModelScope.launch(Dispatchers.IO) {
            runWithProgress("Loading note details...") {
                syncNoteDetailRequest(noteId)
            }.onFailure {
                _status.value = "Detail sync failed: ${it.message}"
            }
        }
    }

    fun updateEventTime(eventId: String, startDate: String?, ageStart: Int?, ageEnd: Int?) {
        viewModelScope.launch(Dispatchers.IO) {
            runWithProgress("Updating timeline event...") {
                updateEventTimeRequest(eventId, startDate, ageStart, ageEnd)
            }.onFailure {
                _status.value = "Timeline update failed: ${it.message}"
            }
        }
    }

    fun deleteTimelineEvent(eventId: String) {
        viewModelScope.launch(Dispatchers.IO) {
            runWithProgress("Deleting timeline item...") {
                deleteTimelineEventRequest(eventId)
            }.onFailure {
                _status.value = "Delete timeline item failed: ${it.message}"
            }
        }
    }

    fun generateOutline() {
        viewModelScope.launch(Dispatchers.IO) {
            // Newest existing outline, used to detect when a fresh one has arrived.
            val baselineCreatedAt = manuscripts.value
                .filter { it.draftType.equals("outline", ignoreCase = true) }
                .maxByOrNull { it.createdAt }
                ?.createdAt
            runWithProgress("Queueing outline generation...") {
                generateOutlineRequest()
            }.onSuccess { queueResult ->
                runCatching { syncJobsAndManuscripts(force = false) }
                // The sync above is wrapped in runCatching, so a sync error does not stop staging,
                // status or polling.
                stageQueuedDraftJob(queueResult.job)
                // A null job means the request was accepted without job details.
                _status.value = if (queueResult.job != null) "Outline queued and processing started" else "Outline request submitted"
                // A failed kick replaces the queued status from the line above, but polling still
                // runs.
                runCatching { kickDraftQueueAfterEnqueue() }.onFailure {
                    _status.value = "Outline queued, but processing could not start: ${it.message}"
                }
                // Polling ends when an outline newer than the baseline appears or a
                // generate_outline job reports failure; otherwise the still-processing message is
                // shown. With no earlier outline the baseline is null.
                driveDraftQueueUntil(
                    { hasNewDraftVersion("outline", baselineCreatedAt) },
                    { hasFailedDraftJob("generate_outline")?.let { "Outline failed: $it" } },
                    "Outline ready",
                    "Outline is still processing. Reopen Draft in a few seconds."
                )
            }.onFailure {
                _status.value = "Outline failed: ${it.message}"
            }
        }
    }
}
