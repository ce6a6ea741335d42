package com.bravonor.biographer.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.bravonor.biographer.data.BiographerRepository
import com.bravonor.biographer.network.LuluBookOptionsResponse
import com.bravonor.biographer.network.LuluQuoteResult
import com.bravonor.biographer.network.RemoteCoverAsset
import com.bravonor.biographer.network.RemoteJob
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val repository: BiographerRepository

    private val _status = MutableStateFlow("Starting...")
    private val _isBusy = MutableStateFlow(false)

    private val _luluBookQuote = MutableStateFlow<LuluQuoteResult?>(null)
    private val _luluBookOptions = MutableStateFlow<LuluBookOptionsResponse?>(null)
    private val _coverAssets = MutableStateFlow<List<RemoteCoverAsset>>(emptyList())
    private val _jobs = MutableStateFlow<List<RemoteJob>>(emptyList())
    private val _activeFullDraftPipelineId = MutableStateFlow<String?>(null)
    private val _fullDraftBaselineCreatedAt = MutableStateFlow<String?>(null)

    fun generateChapter(chapterKey: String) {
        viewModelScope.launch(Dispatchers.IO) {
            generateChapterBody(chapterKey)
        }
    }

    fun generateFullDraft() {
        viewModelScope.launch(Dispatchers.IO) {
            // Newest existing full draft, so a newer version can be recognised later
            val baselineFullDraftCreatedAt = manuscripts.value
                .filter { it.draftType.equals("full", ignoreCase = true) }
                .maxByOrNull { it.createdAt }
                ?.createdAt
            // Kept in state so the success check below reads it. This is null when no full draft
            // exists yet.
            _fullDraftBaselineCreatedAt.value = baselineFullDraftCreatedAt
            val result = runWithProgress("Queueing full draft generation...") {
                generateFullDraftResult()
            }
            result.onFailure {
                _status.value = "Full draft failed: ${it.message}"
                // Ends the coroutine, so nothing is staged or polled after a failed enqueue.
                return@launch
            }

            val queued = result.getOrThrow()
            // The response's own pipeline id wins; the job's id is only a fallback.
            _activeFullDraftPipelineId.value = queued.pipelineId ?: queued.job?.pipelineId()
            // Sync errors are ignored so that staging and kicking still run. Manuscripts are not
            // refreshed because the draft cannot exist yet.
            runCatching { syncJobsAndManuscripts(refreshManuscripts = false) }
            stageQueuedDraftJob(queued.job)
            _status.value = if (queued.pipelineId.isNullOrBlank() && queued.job == null) {
                "Full draft request submitted"
            } else {
                "Full draft queued and processing started"
            }
            // A failed kick replaces the queued status but does not skip the polling below, so a
            // draft processed some other way can still be reported ready.
            runCatching { kickDraftQueueAfterEnqueue() }
                .onFailure {
                    _status.value = "Full draft queued, but processing could not start: ${it.message}"
                }

            // Polls until a full draft newer than the baseline appears. If no pipeline id is
            // known, any failed generate_full_draft job counts as this request's failure.
            driveDraftQueueUntil(
                successCheck = { hasNewDraftVersion("full", _fullDraftBaselineCreatedAt.value) },
                failureMessage = {
                    val activePipelineId = _activeFullDraftPipelineId.value
                    _jobs.value.firstOrNull { remote ->
                        remote.jobType.equals("generate_full_draft", ignoreCase = true) &&
                            remote.status.equals("failed", ignoreCase = true) &&
                            (activePipelineId.isNullOrBlank() || remote.pipelineId() == activePipelineId)
                    }?.errorText?.let { "Full draft failed: $it" }
                },
                onSuccessStatus = "Full draft ready",
                onTimeoutStatus = "Full draft is still processing. Reopen Draft in a few seconds.",
                maxRounds = 80
            )
        }
    }

    fun clearLuluQuote() {
        _luluBookQuote.value = null
    }

    fun loadLuluBookOptionsIfNeeded() {
        if (_luluBookOptions.value != null) return
        refreshLuluBookOptions(silent = true)
    }

    fun loadCoverAssetsIfNeeded() {
        // An empty result counts as "not loaded", so each call fetches again until an asset
        // exists.
        if (_coverAssets.value.isNotEmpty()) return
        refreshCoverAssets(silent = true)
    }

    fun loadJobsIfNeeded() {
        // Same rule as above: an empty job list is fetched again on every call.
        if (_jobs.value.isNotEmpty()) return
        refreshDraftJobs(silent = true)
    }

    fun refreshDraftJobs(silent: Boolean = false) {
        viewModelScope.launch(Dispatchers.IO) {
            refreshDraftJobsBody(silent)
        }
    }

    fun runMyDraftJobsNow(limit: Int = 1) {
        viewModelScope.launch(Dispatchers.IO) {
            val result = runWithProgress("Running queued draft jobs...") {
                runMyDraftJobsBody(limit)
            }
            result.onFailure {
                _status.value = "Run jobs failed: ${it.message}"
            }
        }
    }

    fun runMyDraftJobsSilently(limit: Int = 1) {
        // This is checked before launching, so a run started just after this check can still
        // overlap. Any error inside is dropped without a status change.
        if (_isBusy.value) return
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                val response = repository.runMyJobs(limit)
                val refreshManuscripts = shouldRefreshManuscriptsAfterJobRun(response)
                syncJobsAndManuscripts(refreshManuscripts = refreshManuscripts)
            }
        }
    }

    fun cancelDraftJob(jobId: String) {
        viewModelScope.launch(Dispatchers.IO) {
            val result = runWithProgress("Cancelling job...") {
                cancelDraftJobBody(jobId)
            }
            result.onFailure {
                _status.value = "Cancel job failed: ${it.message}"
            }
        }
    }

    fun refreshCoverAssets(silent: Boolean = false) {
        viewModelScope.launch(Dispatchers.IO) {
            refreshCoverAssetsBody(silent)
        }
    }

}
