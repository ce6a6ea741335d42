package com.bravonor.biographer.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.bravonor.biographer.LifeStoryApp
import com.bravonor.biographer.data.BiographerRepository
import com.bravonor.biographer.db.EventEntity
import com.bravonor.biographer.db.ManuscriptVersionEntity
import com.bravonor.biographer.db.NoteEntity
import com.bravonor.biographer.db.NoteImageEntity
import com.bravonor.biographer.db.PublishingOrderEntity
import com.bravonor.biographer.db.StoryEntity
import com.bravonor.biographer.network.LuluBookOptionsResponse
import com.bravonor.biographer.network.LuluQuoteResult
import com.bravonor.biographer.network.RemoteCoverAsset
import com.bravonor.biographer.network.RemoteJob
import com.bravonor.biographer.network.RunMyJobsResponse
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val repository: BiographerRepository = getApplication<LifeStoryApp>().container.repository

    /**
     * Each repository flow stays collected for 5 s after its last subscriber leaves, so a brief
     * gap such as a configuration change does not restart it; empty list until the first emission.
     */
    val notes = repository.notes.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val timelineEvents = repository.timelineEvents.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val people = repository.people.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val places = repository.places.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val manuscripts = repository.manuscripts.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val publishingOrders = repository.publishingOrders.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val allNoteImages = repository.allNoteImages.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    private val _isUnlocked = MutableStateFlow(false)
    val isUnlocked: StateFlow<Boolean> = _isUnlocked.asStateFlow()

    private val _hasSavedBiometricCredentials = MutableStateFlow(repository.hasSavedBiometricCredentials())
    val hasSavedBiometricCredentials: StateFlow<Boolean> = _hasSavedBiometricCredentials.asStateFlow()

    private val _accountEmail = MutableStateFlow(repository.savedEmail.orEmpty())
    val accountEmail: StateFlow<String> = _accountEmail.asStateFlow()

    private val _recordingState = MutableStateFlow("idle")
    val recordingState: StateFlow<String> = _recordingState.asStateFlow()

    private val _status = MutableStateFlow("Ready")
    val status: StateFlow<String> = _status.asStateFlow()

    private val _isBusy = MutableStateFlow(false)
    val isBusy: StateFlow<Boolean> = _isBusy.asStateFlow()

    private val _busyMessage = MutableStateFlow("")
    val busyMessage: StateFlow<String> = _busyMessage.asStateFlow()

    private val _selectedLanguageMode = MutableStateFlow(repository.getPreferredLanguageMode())
    val selectedLanguageMode: StateFlow<String> = _selectedLanguageMode.asStateFlow()

    private val _selectedNoteId = MutableStateFlow<String?>(null)
    val selectedNoteId: StateFlow<String?> = _selectedNoteId.asStateFlow()

    private val _exportPreview = MutableStateFlow("")
    val exportPreview: StateFlow<String> = _exportPreview.asStateFlow()

    private val _onDeviceTranscriptDraft = MutableStateFlow("")
    val onDeviceTranscriptDraft: StateFlow<String> = _onDeviceTranscriptDraft.asStateFlow()

    // Null until a quote has been loaded.
    private val _luluBookQuote = MutableStateFlow<LuluQuoteResult?>(null)
    val luluBookQuote: StateFlow<LuluQuoteResult?> = _luluBookQuote.asStateFlow()

    private val _luluBookOptions = MutableStateFlow<LuluBookOptionsResponse?>(null)
    val luluBookOptions: StateFlow<LuluBookOptionsResponse?> = _luluBookOptions.asStateFlow()

    private val _coverAssets = MutableStateFlow<List<RemoteCoverAsset>>(emptyList())
    val coverAssets: StateFlow<List<RemoteCoverAsset>> = _coverAssets.asStateFlow()

    /** URL waiting to be opened externally. */
    private val _pendingExternalUrl = MutableStateFlow<String?>(null)
    val pendingExternalUrl: StateFlow<String?> = _pendingExternalUrl.asStateFlow()

    private val _jobs = MutableStateFlow<List<RemoteJob>>(emptyList())
    val jobs: StateFlow<List<RemoteJob>> = _jobs.asStateFlow()

    private val _activeFullDraftPipelineId = MutableStateFlow<String?>(null)
    val activeFullDraftPipelineId: StateFlow<String?> = _activeFullDraftPipelineId.asStateFlow()
    private val _fullDraftBaselineCreatedAt = MutableStateFlow<String?>(null)

    init {
        _status.value = if (repository.hasSavedBiometricCredentials()) {
            "Use biometrics or sign in to continue."
        } else {
            "Sign in or sign up to continue."
        }
    }

    /**
     * The busy flag and message are cleared in finally whether the block returns or throws, and
     * any throwable comes back as a failed Result instead of propagating.
     */
    private suspend fun <T> runWithProgress(message: String, block: suspend () -> T): Result<T> {
        _isBusy.value = true
        _busyMessage.value = message
        return try {
            Result.success(block())
        } catch (t: Throwable) {
            Result.failure(t)
        } finally {
            _isBusy.value = false
            _busyMessage.value = ""
        }
    }

    /**
     * The camelCase payload key wins over snake_case, then the result is tried; a present value
     * that is not a String counts as missing.
     */
    private fun pipelineId(job: RemoteJob): String? {
        return job.payloadJson["pipelineId"] as? String
            ?: job.payloadJson["pipeline_id"] as? String
            ?: job.resultJson?.get("pipeline_id") as? String
    }

    // Puts the job first, dropping any older entry with the same id.
    private fun stageQueuedDraftJob(job: RemoteJob?) {
        // A null job leaves the list unchanged.
        if (job == null) return
        _jobs.value = buildList {
            add(job)
            _jobs.value.filterNot { it.id == job.id }.forEach(::add)
        }
    }

    /**
     * Jobs and manuscripts are fetched concurrently. A jobs failure is rethrown by getOrThrow and
     * cancels the manuscript sync, while a manuscript failure only sets the status text.
     */
    private suspend fun syncJobsAndManuscripts(jobsLimit: Int = 100, refreshManuscripts: Boolean = true) {
        coroutineScope {
            val jobsDeferred = async { repository.listRemoteJobs(jobsLimit).getOrThrow() }
            val manuscriptsDeferred = if (refreshManuscripts) {
                async { repository.syncManuscripts() }
            } else {
                null
            }

            // Jobs are published before the manuscript result is awaited, so they show even if the
            // manuscript sync then fails.
            _jobs.value = jobsDeferred.await()
            manuscriptsDeferred?.await()?.onFailure { throwable ->
                _status.value = throwable.message ?: "Sync failed"
            }
        }
    }

    private fun shouldRefreshManuscriptsAfterJobRun(result: RunMyJobsResponse): Boolean {
        // Refreshing is only worthwhile when something ran and at least one job reached a terminal
        // state; queued or processing results alone return false.
        if (result.processed <= 0) return false
        return result.results.any { item ->
            item.status.equals("completed", ignoreCase = true) ||
                item.status.equals("failed", ignoreCase = true)
        }
    }

    /**
     * Does nothing unless a full-draft pipeline is being tracked and at least one matching job is
     * in the list.
     */
    private fun updateTrackedDraftStatuses() {
        val activeId = _activeFullDraftPipelineId.value?.trim().orEmpty()
        if (activeId.isBlank()) return

        val relevant = _jobs.value.filter { job ->
            job.jobType.equals("generate_full_draft", ignoreCase = true) &&
                pipelineId(job).equals(activeId, ignoreCase = false)
        }
        if (relevant.isEmpty()) return

        // Failure is checked before pending, so one failed job ends tracking even while sibling
        // jobs are still queued or processing.
        val failed = relevant.firstOrNull { it.status.equals("failed", ignoreCase = true) }
        if (failed != null) {
            _status.value = "Full draft failed: ${failed.errorText ?: "Unknown error"}"
            _activeFullDraftPipelineId.value = null
            _fullDraftBaselineCreatedAt.value = null
            return
        }

        val pending = relevant.any { it.status.equals("queued", ignoreCase = true) || it.status.equals("processing", ignoreCase = true) }
        if (pending) {
            _status.value = "Generating full draft... (processing jobs)"
            return
        }

        val latestFullDraft = manuscripts.value
            .filter { it.draftType.equals("full", ignoreCase = true) }
            .maxByOrNull { it.createdAt }

        // A draft counts as new when no baseline was recorded or it is newer than the baseline.
        val baseline = _fullDraftBaselineCreatedAt.value
        val fullDraftIsNew = latestFullDraft?.let { draft ->
            baseline.isNullOrBlank() || draft.createdAt > baseline
        } == true

        // With no full draft, or none newer than the baseline, tracking stays active and is
        // re-evaluated on the next call.
        if (fullDraftIsNew) {
            _status.value = "Full draft ready"
            _activeFullDraftPipelineId.value = null
            _fullDraftBaselineCreatedAt.value = null
        }
    }

}
