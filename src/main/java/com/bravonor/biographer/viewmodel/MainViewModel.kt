/*
 * Holds the app's UI state as StateFlows and turns UI requests into background coroutines that
 * call the repository or helper action classes. Repository flows are shared with a five-second
 * WhileSubscribed window. The mutable flows carry status, busy, auth, recording and draft-job
 * state, and several are internal so other code in the module can write them. Most public actions
 * launch on Dispatchers.IO, wrap their work in runWithProgress and turn a failure into a status
 * message. Draft generation follows a fixed order: record the newest matching manuscript as a
 * baseline, queue the request, stage the returned job, kick the queue once, then poll until a
 * newer version, a reported failure or the round limit ends it.
 */
package com.bravonor.biographer.viewmodel

import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.bravonor.biographer.LifeStoryApp
import com.bravonor.biographer.data.BiographerRepository
import com.bravonor.biographer.data.uploadNoteImageWithFallback
import com.bravonor.biographer.db.EventEntity
import com.bravonor.biographer.db.FollowupEntity
import com.bravonor.biographer.db.ManuscriptVersionEntity
import com.bravonor.biographer.db.NoteEntity
import com.bravonor.biographer.db.NoteImageEntity
import com.bravonor.biographer.db.PublishingOrderEntity
import com.bravonor.biographer.db.StoryEntity
import com.bravonor.biographer.db.TranscriptEntity
import com.bravonor.biographer.network.LuluBookOptionsResponse
import com.bravonor.biographer.network.LuluQuoteResult
import com.bravonor.biographer.network.RemoteCoverAsset
import com.bravonor.biographer.network.RemoteJob
import com.bravonor.biographer.network.RunMyJobsResponse
import com.bravonor.biographer.service.RecordingService
import java.io.File
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Taken from the application's container, so the Application this view model is created with
     * must be a LifeStoryApp; any other Application class fails with a ClassCastException here.
     */
    internal val repository: BiographerRepository = getApplication<LifeStoryApp>().container.repository

    /**
     * Each repository flow becomes a StateFlow that starts as an empty list and keeps its upstream
     * collected for 5,000 ms after the last subscriber leaves. While nothing collects a flow, its
     * value stays at the last emission (or the empty list) and is not updated. Code that reads
     * .value, such as hasNewDraftVersion and the full-draft tracking, therefore depends on the UI
     * collecting manuscripts.
     */
    val notes = repository.notes.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val timelineEvents = repository.timelineEvents.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val people = repository.people.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val places = repository.places.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val manuscripts = repository.manuscripts.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val publishingOrders = repository.publishingOrders.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val allNoteImages = repository.allNoteImages.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Starts locked for every new view model instance; no method in this class sets it, so
     * unlocking is done by code that can reach the internal field.
     */
    internal val _isUnlocked = MutableStateFlow(false)
    val isUnlocked: StateFlow<Boolean> = _isUnlocked.asStateFlow()

    /**
     * Read from the repository once at construction; later changes show up only when the internal
     * field is written again.
     */
    internal val _hasSavedBiometricCredentials = MutableStateFlow(repository.hasSavedBiometricCredentials())
    val hasSavedBiometricCredentials: StateFlow<Boolean> = _hasSavedBiometricCredentials.asStateFlow()

    /**
     * Saved account email, or an empty string when none is stored; refreshAccountProfile may
     * replace it later.
     */
    internal val _accountEmail = MutableStateFlow(repository.getSavedEmail().orEmpty())
    val accountEmail: StateFlow<String> = _accountEmail.asStateFlow()

    /**
     * States compared in this class are "idle", "recording", "paused" and "finished", matched as
     * exact, case-sensitive strings.
     */
    private val _recordingState = MutableStateFlow("idle")
    val recordingState: StateFlow<String> = _recordingState.asStateFlow()

    /**
     * A single user-facing message line that every action overwrites, so when actions overlap the
     * last write wins.
     */
    internal val _status = MutableStateFlow("Ready")
    val status: StateFlow<String> = _status.asStateFlow()

    /**
     * Together with busyMessage, this is set and cleared only by runWithProgress in this class;
     * runMyDraftJobsSilently reads it to skip work while another action runs.
     */
    private val _isBusy = MutableStateFlow(false)
    val isBusy: StateFlow<Boolean> = _isBusy.asStateFlow()

    private val _busyMessage = MutableStateFlow("")
    val busyMessage: StateFlow<String> = _busyMessage.asStateFlow()

    /**
     * Initialised from the repository and updated only by setPreferredLanguageMode, which reads
     * the value back after storing it.
     */
    private val _selectedLanguageMode = MutableStateFlow(repository.getPreferredLanguageMode())
    val selectedLanguageMode: StateFlow<String> = _selectedLanguageMode.asStateFlow()

    private val _selectedNoteId = MutableStateFlow<String?>(null)
    val selectedNoteId: StateFlow<String?> = _selectedNoteId.asStateFlow()

    /**
     * Holds the toString of the map produced by exportJsonBody; clearLoadedAccountData resets it
     * to empty.
     */
    private val _exportPreview = MutableStateFlow("")
    val exportPreview: StateFlow<String> = _exportPreview.asStateFlow()

    /**
     * Text bound to the memory input; saveTypedMemory reads it trimmed and does not clear it here.
     */
    internal val _onDeviceTranscriptDraft = MutableStateFlow("")
    val onDeviceTranscriptDraft: StateFlow<String> = _onDeviceTranscriptDraft.asStateFlow()

    // Null until a quote has been loaded.
    internal val _luluBookQuote = MutableStateFlow<LuluQuoteResult?>(null)
    val luluBookQuote: StateFlow<LuluQuoteResult?> = _luluBookQuote.asStateFlow()

    /**
     * Null means no options have been loaded yet, which loadLuluBookOptionsIfNeeded uses as its
     * only reason to fetch.
     */
    internal val _luluBookOptions = MutableStateFlow<LuluBookOptionsResponse?>(null)
    val luluBookOptions: StateFlow<LuluBookOptionsResponse?> = _luluBookOptions.asStateFlow()

    /**
     * An empty list is treated as "not loaded", so an account with no assets is refetched on every
     * loadCoverAssetsIfNeeded call.
     */
    internal val _coverAssets = MutableStateFlow<List<RemoteCoverAsset>>(emptyList())
    val coverAssets: StateFlow<List<RemoteCoverAsset>> = _coverAssets.asStateFlow()

    /** URL waiting to be opened externally. */
    internal val _pendingExternalUrl = MutableStateFlow<String?>(null)
    val pendingExternalUrl: StateFlow<String?> = _pendingExternalUrl.asStateFlow()

    /**
     * Local copy of the remote job list. stageQueuedDraftJob and markCancelledDraftJobs edit it
     * ahead of the next sync, and the draft polling loops read it for failures.
     */
    internal val _jobs = MutableStateFlow<List<RemoteJob>>(emptyList())
    val jobs: StateFlow<List<RemoteJob>> = _jobs.asStateFlow()

    /**
     * Pipeline id of the full draft currently being followed. It is set by generateFullDraft and
     * cleared when updateTrackedDraftStatuses sees a failure or a newer full draft, or when
     * markCancelledDraftJobs cancels that pipeline.
     */
    private val _activeFullDraftPipelineId = MutableStateFlow<String?>(null)
    val activeFullDraftPipelineId: StateFlow<String?> = _activeFullDraftPipelineId.asStateFlow()
    /**
     * createdAt of the newest full draft taken just before the current request; null or blank
     * means any full draft counts as new.
     */
    private val _fullDraftBaselineCreatedAt = MutableStateFlow<String?>(null)

    /**
     * Replaces the "Ready" default with a sign-in prompt chosen by whether biometric credentials
     * are saved, asking the repository again rather than reading the flow.
     */
    init {
        _status.value = if (repository.hasSavedBiometricCredentials()) {
            "Use biometrics or sign in to continue."
        } else {
            "Sign in or sign up to continue."
        }
    }

    /**
     * Runs block while busy is set, and turns any Throwable into Result.failure instead of letting
     * it escape the launching coroutine. The finally clears busy and the message whether block
     * returned or threw. For example, a sign-in that throws leaves isBusy false and returns a
     * failure that the caller's onFailure turns into a status.
     */
    internal suspend fun <T> runWithProgress(message: String, block: suspend () -> T): Result<T> {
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
     * Looks up the pipeline id in a fixed order: payload "pipelineId", then payload "pipeline_id",
     * then result "pipeline_id". A value that is not a String is skipped like a missing one, and
     * null comes back if none match.
     */
    private fun RemoteJob.pipelineId(): String? {
        return payloadJson["pipelineId"] as? String
            ?: payloadJson["pipeline_id"] as? String
            ?: resultJson?.get("pipeline_id") as? String
    }

    // Puts the job first, dropping any older entry with the same id.
    internal fun stageQueuedDraftJob(job: RemoteJob?) {
        if (job == null) return
        // Example: with jobs [B, A] and a restaged job A' whose id equals A's, the result is [A',
        // B]; a null job leaves the list untouched.
        _jobs.value = buildList {
            add(job)
            _jobs.value.filterNot { it.id == job.id }.forEach(::add)
        }
    }

    /**
     * Jobs and manuscripts are fetched concurrently (SyncJobsAndManuscriptsAction); a failure of
     * either fetch is rethrown.
     */
    internal suspend fun syncJobsAndManuscripts(jobsLimit: Int = 100, refreshManuscripts: Boolean = true) {
        // coroutineScope waits for every child the action starts in this scope and cancels the
        // others if one fails. The call therefore returns only after both fetches finish, or
        // throws.
        coroutineScope {
            SyncJobsAndManuscriptsAction(this@MainViewModel, refreshManuscripts, jobsLimit).execute(this)
        }
    }

    /**
     * Worked cases: processed 0 gives false regardless of results; processed 1 with a result
     * status "Completed" gives true; processed 1 with only "processing" results gives false.
     */
    internal fun shouldRefreshManuscriptsAfterJobRun(result: RunMyJobsResponse): Boolean {
        if (result.processed <= 0) return false
        return result.results.any { item ->
            item.status.equals("completed", ignoreCase = true) ||
                item.status.equals("failed", ignoreCase = true)
        }
    }

    internal fun updateTrackedDraftStatuses() {
        // Trimmed so a padded id still matches; blank or null means no full draft is being
        // followed, so nothing is updated.
        val activeId = _activeFullDraftPipelineId.value?.trim().orEmpty()
        if (activeId.isBlank()) return

        // Only full-draft jobs count. Their pipeline id is compared exactly and case-sensitively,
        // and it is not trimmed although activeId is.
        val relevant = _jobs.value.filter { job ->
            job.jobType.equals("generate_full_draft", ignoreCase = true) &&
                job.pipelineId().equals(activeId, ignoreCase = false)
        }
        if (relevant.isEmpty()) return

        // Failure is checked before pending work, so one failed job in the pipeline ends tracking
        // even while its siblings are still queued or processing.
        val failed = relevant.firstOrNull { it.status.equals("failed", ignoreCase = true) }
        if (failed != null) {
            _status.value = "Full draft failed: ${failed.errorText ?: "Unknown error"}"
            _activeFullDraftPipelineId.value = null
            _fullDraftBaselineCreatedAt.value = null
            return
        }

        // While any job in the pipeline is queued or processing, only the status text changes; the
        // baseline and pipeline id stay as they are.
        val pending = relevant.any { it.status.equals("queued", ignoreCase = true) || it.status.equals("processing", ignoreCase = true) }
        if (pending) {
            _status.value = "Generating full draft... (processing jobs)"
            return
        }

        // "Newest" is the largest createdAt by string comparison, which matches time order only
        // when the createdAt strings sort that way.
        val latestFullDraft = manuscripts.value
            .filter { it.draftType.equals("full", ignoreCase = true) }
            .maxByOrNull { it.createdAt }

        // A draft counts as new when no baseline was recorded or it is newer than the baseline.
        val baseline = _fullDraftBaselineCreatedAt.value
        // Example: with a baseline equal to the newest full draft's createdAt, the comparison is
        // false and tracking continues; only a strictly greater createdAt, or a missing baseline,
        // counts as new. With no full draft at all the result is false.
        val fullDraftIsNew = latestFullDraft?.let { draft ->
            baseline.isNullOrBlank() || draft.createdAt > baseline
        } == true

        // When no job failed, none is pending and no newer draft exists yet, status and tracking
        // are left unchanged for the next call.
        if (fullDraftIsNew) {
            _status.value = "Full draft ready"
            _activeFullDraftPipelineId.value = null
            _fullDraftBaselineCreatedAt.value = null
        }
    }

    /**
     * Marks matching jobs as cancelled locally, without waiting for the server; an id that is not
     * in the current list changes nothing.
     */
    internal fun markCancelledDraftJobs(jobId: String) {
        val target = _jobs.value.firstOrNull { it.id == jobId } ?: return
        // One timestamp is shared by every job cancelled in this call, so their finishedAt and
        // updatedAt are identical.
        val nowIso = Instant.now().toString()
        val targetPipeline = target.pipelineId()?.trim().orEmpty()
        val targetChapterKey = (target.payloadJson["chapterKey"] as? String)?.trim().orEmpty()

        // After mapping, the whole list is re-sorted newest first by createdAt string, which also
        // reorders jobs that were not cancelled.
        _jobs.value = _jobs.value
            .map { job ->
                val shouldCancel = shouldCancelDraftJob(
                    target = target,
                    targetPipeline = targetPipeline,
                    targetChapterKey = targetChapterKey,
                    targetId = jobId,
                    job = job
                )
                if (!shouldCancel) {
                    return@map job
                }
                // Cancelled jobs become "failed" with error text "Cancelled by user".
                // failedDraftJobError and the full-draft failure check in generateFullDraft will
                // therefore report them as failures.
                job.copy(
                    status = "failed",
                    errorText = "Cancelled by user",
                    resultJson = mapOf(
                        "cancelled" to true,
                        "reason" to "Cancelled by user",
                        "cancelled_at" to nowIso
                    ),
                    finishedAt = nowIso,
                    updatedAt = nowIso
                )
            }
            .sortedByDescending { it.createdAt }

        // Only the tracked pipeline's state is reset; cancelling a full draft from another
        // pipeline leaves the tracking and status alone.
        if (target.jobType.equals("generate_full_draft", ignoreCase = true) && targetPipeline.isNotBlank()) {
            if (_activeFullDraftPipelineId.value == targetPipeline) {
                _activeFullDraftPipelineId.value = null
                _fullDraftBaselineCreatedAt.value = null
                _status.value = "Full draft cancelled"
            }
        }
    }

    /**
     * A job counts as active only while queued or processing, case-insensitively; every other
     * status is treated as finished.
     */
    private fun isActiveJob(job: RemoteJob): Boolean {
        return job.status.equals("queued", ignoreCase = true) || job.status.equals("processing", ignoreCase = true)
    }

    private fun shouldCancelDraftJob(
        target: RemoteJob,
        targetPipeline: String,
        targetChapterKey: String,
        targetId: String,
        job: RemoteJob
    ): Boolean {
        // Finished jobs are never rewritten, including the target itself if it has already
        // completed or failed.
        if (!isActiveJob(job)) {
            return false
        }
        // Cases are tried in order. A full-draft target with a pipeline cancels every active
        // full-draft job in that pipeline, and an outline target cancels every active outline job
        // whatever its id. A chapter target with a key cancels active chapter jobs whose trimmed
        // key matches exactly. Anything else, such as a chapter target with no key, cancels only
        // the job with the target id.
        return when {
            target.jobType.equals("generate_full_draft", ignoreCase = true) && targetPipeline.isNotBlank() -> {
                job.jobType.equals("generate_full_draft", ignoreCase = true) &&
                    job.pipelineId()?.trim().orEmpty() == targetPipeline
            }

            target.jobType.equals("generate_outline", ignoreCase = true) -> {
                job.jobType.equals("generate_outline", ignoreCase = true)
            }

            target.jobType.equals("generate_chapter", ignoreCase = true) && targetChapterKey.isNotBlank() -> {
                job.jobType.equals("generate_chapter", ignoreCase = true) &&
                    (job.payloadJson["chapterKey"] as? String)?.trim().orEmpty() == targetChapterKey
            }

            else -> job.id == targetId
        }
    }

    /**
     * Makes up to three attempts to run one queued job and sync afterwards, stopping at the first
     * attempt that reports a processed job.
     */
    internal suspend fun kickDraftQueueAfterEnqueue() {
        var lastError: Throwable? = null
        // Trace: attempt 0 processes nothing, so it waits 350 ms and does a best-effort sync.
        // Attempt 1 processes one job and returns. If all three process nothing and none threw,
        // the call returns normally.
        repeat(3) { attempt ->
            try {
                val runResult = repository.runMyJobs(limit = 1)
                val pulledNewManuscripts = shouldRefreshManuscriptsAfterJobRun(runResult)
                syncJobsAndManuscripts(refreshManuscripts = pulledNewManuscripts)
                if (runResult.processed > 0) {
                    return
                }
            } catch (error: Throwable) {
                lastError = error
                // return@repeat moves on to the next attempt and skips the delay and the extra
                // sync below.
                return@repeat
            }
            // Attempts 0 and 1 wait before the next try; the last attempt does not, so the total
            // added wait is at most 700 ms.
            if (attempt < 2) {
                delay(350)
                runCatching { syncJobsAndManuscripts(refreshManuscripts = false) }
            }
        }
        // lastError is never reset. An exception from any attempt is rethrown unless a later
        // attempt processed a job and returned early.
        lastError?.let { throw it }
    }

    /**
     * Example: with draftType "chapter", chapterKey "ch1" and a baseline, a version matches only
     * if it is a chapter draft whose key equals "ch1" ignoring case and its createdAt string is
     * greater than the baseline. A blank chapterKey or baseline drops that condition.
     */
    internal fun hasNewDraftVersion(
        draftType: String,
        baselineCreatedAt: String?,
        chapterKey: String? = null
    ): Boolean {
        return manuscripts.value.any { version ->
            version.draftType.equals(draftType, ignoreCase = true) &&
                (chapterKey.isNullOrBlank() || version.chapterKey.equals(chapterKey, ignoreCase = true)) &&
                (baselineCreatedAt.isNullOrBlank() || version.createdAt > baselineCreatedAt)
        }
    }

    /**
     * Returns the error text of the first matching failed job in current list order. When a
     * chapterKey is given, a job without a String chapterKey in its payload never matches. A
     * matching job with no error text also yields null.
     */
    internal fun failedDraftJobError(jobType: String, chapterKey: String? = null): String? {
        return _jobs.value.firstOrNull { job ->
            job.jobType.equals(jobType, ignoreCase = true) &&
                job.status.equals("failed", ignoreCase = true) &&
                (
                    chapterKey.isNullOrBlank() ||
                        (job.payloadJson["chapterKey"] as? String)?.trim().equals(chapterKey.trim(), ignoreCase = true)
                    )
        }?.errorText
    }

    // Runs queued jobs one at a time until the check passes, a failure is reported or the rounds run out.
    internal fun driveDraftQueueUntil(
        successCheck: () -> Boolean,
        failureMessage: () -> String?,
        onSuccessStatus: String,
        onTimeoutStatus: String,
        maxRounds: Int = 40
    ) {
        // Returns at once. The loop runs in its own coroutine on Dispatchers.IO, so callers never
        // wait for it to finish.
        viewModelScope.launch(Dispatchers.IO) {
            var remainingRounds = maxRounds
            try {
                while (remainingRounds > 0) {
                    // Decremented before each call, so maxRounds 40 means at most 40 runMyJobs
                    // calls, issued back to back with no delay between rounds.
                    remainingRounds -= 1
                    val runResult = repository.runMyJobs(limit = 1)
                    val pulledNewManuscripts = shouldRefreshManuscriptsAfterJobRun(runResult)
                    syncJobsAndManuscripts(refreshManuscripts = pulledNewManuscripts)
                    // Success is checked before failure, so a round that produces both a new
                    // version and a failed job reports success.
                    if (successCheck()) {
                        _status.value = onSuccessStatus
                        return@launch
                    }
                    val failure = failureMessage()
                    if (!failure.isNullOrBlank()) {
                        _status.value = failure
                        return@launch
                    }
                }
                _status.value = onTimeoutStatus
            } catch (error: Throwable) {
                // Any exception, whether from runMyJobs, the sync or a check, ends polling with
                // the timeout message rather than the error text.
                _status.value = onTimeoutStatus
            }
        }
    }

    /**
     * Each call returns a new repository flow; nothing is cached or shared here.
     */
    fun transcriptsForNote(noteId: String): Flow<List<TranscriptEntity>> = repository.transcriptsForNote(noteId)
    fun followupsForNote(noteId: String): Flow<List<FollowupEntity>> = repository.followupsForNote(noteId)
    fun noteImagesForNote(noteId: String): Flow<List<NoteImageEntity>> = repository.noteImagesForNote(noteId)

    fun selectNote(noteId: String?) {
        _selectedNoteId.value = noteId
    }

    /**
     * Started as a foreground service, and recordingState is set to "recording" at once rather
     * than waiting for the service to confirm.
     */
    fun startRecording(context: Context) {
        val intent = Intent(context, RecordingService::class.java)
            .setAction(RecordingService.ACTION_START)
        ContextCompat.startForegroundService(context, intent)
        _recordingState.value = "recording"
    }

    /**
     * Pause, resume and stop send their actions to the already running service and leave
     * recordingState unchanged; it changes only when onRecordingBroadcast reports the new state.
     */
    fun pauseRecording(context: Context) {
        val intent = Intent(context, RecordingService::class.java)
            .setAction(RecordingService.ACTION_PAUSE)
        context.startService(intent)
    }

    fun resumeRecording(context: Context) {
        context.startService(
            Intent(context, RecordingService::class.java).setAction(RecordingService.ACTION_RESUME)
        )
    }

    fun stopRecording(context: Context) {
        context.startService(
            Intent(context, RecordingService::class.java).setAction(RecordingService.ACTION_STOP)
        )
    }

    fun onRecordingBroadcast(
        state: String,
        filePath: String?,
        recordedAt: String?,
        durationMs: Long,
        onDeviceTranscript: String?
    ) {
        _recordingState.value = state
        // Only a "finished" state with a non-blank file path and timestamp saves a note; any other
        // state just updates recordingState.
        if (state == "finished" && !filePath.isNullOrBlank() && !recordedAt.isNullOrBlank()) {
            viewModelScope.launch(Dispatchers.IO) {
                runWithProgress("Saving note...") {
                    OnRecordingBroadcastAction(
                        viewModel = this@MainViewModel,
                        filePath = filePath,
                        recordedAt = recordedAt,
                        durationMs = durationMs,
                        onDeviceTranscript = onDeviceTranscript
                    ).run()
                }.onFailure { throwable ->
                    _status.value = "Save failed: ${throwable.message}"
                }
            }
        }
    }

    fun setOnDeviceTranscriptDraft(text: String) {
        _onDeviceTranscriptDraft.value = text
    }

    fun saveTypedMemory() {
        val typedText = _onDeviceTranscriptDraft.value.trim()
        // A blank or whitespace-only draft is rejected before any coroutine starts.
        if (typedText.isBlank()) {
            _status.value = "Type a memory before saving."
            return
        }
        // Saving is refused while a recording is active or paused; any other state, including
        // "finished", is allowed.
        if (_recordingState.value == "recording" || _recordingState.value == "paused") {
            _status.value = "Stop recording before saving a typed memory."
            return
        }
        viewModelScope.launch(Dispatchers.IO) {
            runWithProgress("Saving typed memory...") {
                saveTypedNote(typedText)
            }.onFailure { throwable ->
                _status.value = "Typed save failed: ${throwable.message}"
            }
        }
    }

    fun setPreferredLanguageMode(languageMode: String) {
        repository.setPreferredLanguageMode(languageMode)
        // Read back from the repository rather than taking the argument, so the flow shows
        // whatever value the repository actually keeps.
        _selectedLanguageMode.value = repository.getPreferredLanguageMode()
        // Only the exact string "german" yields the German message; any other stored mode reports
        // English.
        _status.value = if (_selectedLanguageMode.value == "german") {
            "Story language set to German"
        } else {
            "Story language set to English"
        }
    }

    fun refreshRemote() {
        viewModelScope.launch(Dispatchers.IO) {
            runWithProgress("Syncing...") {
                refreshFromRemote(this@MainViewModel)
            }.onFailure { throwable ->
                _status.value = "Sync failed: ${throwable.message}"
            }
        }
    }

    fun signUpWithEmailPassword(email: String, password: String) {
        viewModelScope.launch(Dispatchers.IO) {
            runWithProgress("Creating account...") {
                SignUpWithEmailPasswordAction(this@MainViewModel, email, password).execute()
            }.onFailure { throwable ->
                _status.value = "Sign-up failed: ${throwable.message}"
            }
        }
    }

    fun signInWithEmailPassword(email: String, password: String) {
        viewModelScope.launch(Dispatchers.IO) {
            runWithProgress("Signing in...") {
                signInWithCredentials(email, password)
            }.onFailure { throwable ->
                _status.value = "Sign-in failed: ${throwable.message}"
            }
        }
    }

    fun signInWithBiometrics() {
        viewModelScope.launch(Dispatchers.IO) {
            runWithProgress("Signing in with biometrics...") {
                // A failed sign-in throws, so onFailure below reports it like the other actions.
                loginWithBiometrics()
            }.onFailure { throwable ->
                _status.value = "Biometric sign-in failed: ${throwable.message}"
            }
        }
    }

    fun signOut() {
        viewModelScope.launch(Dispatchers.IO) {
            runWithProgress("Signing out...") {
                signOutUser()
            }.onFailure { throwable ->
                _status.value = "Sign-out failed: ${throwable.message}"
            }
        }
    }

    fun rerunCloudTranscription(noteId: String) {
        viewModelScope.launch(Dispatchers.IO) {
            runWithProgress("Re-running transcription...") {
                rerunCloudTranscriptionBody(noteId)
            }.onFailure {
                _status.value = "Re-run failed: ${it.message}"
            }
        }
    }

    fun saveTranscriptEdit(noteId: String, transcriptId: String, cleanedTranscript: String) {
        viewModelScope.launch(Dispatchers.IO) {
            runWithProgress("Saving transcript edit...") {
                saveTranscriptEditBody(noteId, transcriptId, cleanedTranscript)
            }.onFailure {
                _status.value = "Transcript save failed: ${it.message}"
            }
        }
    }

    fun syncNoteDetail(noteId: String) {
        viewModelScope.launch(Dispatchers.IO) {
            runWithProgress("Loading note details...") {
                SyncNoteDetailAction(this@MainViewModel, noteId).execute()
            }.onFailure {
                _status.value = "Detail sync failed: ${it.message}"
            }
        }
    }

    fun updateEventTime(eventId: String, startDate: String?, ageStart: Int?, ageEnd: Int?) {
        viewModelScope.launch(Dispatchers.IO) {
            runWithProgress("Updating timeline event...") {
                UpdateEventTimeAction(this@MainViewModel, eventId, startDate, ageStart, ageEnd).execute()
            }.onFailure {
                _status.value = "Timeline update failed: ${it.message}"
            }
        }
    }

    fun deleteTimelineEvent(eventId: String) {
        viewModelScope.launch(Dispatchers.IO) {
            runWithProgress("Deleting timeline item...") {
                deleteTimelineEventBody(eventId)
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
            // runWithProgress covers only the queue request. The sync, kick and polling in
            // onSuccess run after the busy flag has been cleared.
            runWithProgress("Queueing outline generation...") {
                GenerateOutlineAction(this@MainViewModel).run()
            }.onSuccess { queueResult ->
                runCatching { syncJobsAndManuscripts(refreshManuscripts = false) }
                // Puts the returned job at the head of the local list before the server sync shows
                // it; a null job leaves the list as it was.
                stageQueuedDraftJob(queueResult.job)
                _status.value = if (queueResult.job != null) "Outline queued and processing started" else "Outline request submitted"
                // A failed kick only changes the status; polling below still starts and may
                // overwrite that message.
                runCatching { kickDraftQueueAfterEnqueue() }.onFailure {
                    _status.value = "Outline queued, but processing could not start: ${it.message}"
                }
                // Uses the default 40 rounds and counts any failed outline job in the list as a
                // failure, not only the one just queued.
                driveDraftQueueUntil(
                    { hasNewDraftVersion("outline", baselineCreatedAt) },
                    { failedDraftJobError("generate_outline")?.let { "Outline failed: $it" } },
                    "Outline ready",
                    "Outline is still processing. Reopen Draft in a few seconds."
                )
            }.onFailure {
                _status.value = "Outline failed: ${it.message}"
            }
        }
    }

    fun generateChapter(chapterKey: String) {
        viewModelScope.launch(Dispatchers.IO) {
            // Runs outside runWithProgress with no failure handling here, so the busy flag and any
            // error status are left to GenerateChapterAction.
            GenerateChapterAction(this@MainViewModel, chapterKey).run()
        }
    }

    fun generateFullDraft() {
        viewModelScope.launch(Dispatchers.IO) {
            // Newest existing full draft, so a newer version can be recognised later
            val baselineFullDraftCreatedAt = manuscripts.value
                .filter { it.draftType.equals("full", ignoreCase = true) }
                .maxByOrNull { it.createdAt }
                ?.createdAt
            // Stored in a field rather than a local so updateTrackedDraftStatuses and the success
            // check below compare against the same baseline.
            _fullDraftBaselineCreatedAt.value = baselineFullDraftCreatedAt
            val result = runWithProgress("Queueing full draft generation...") {
                GenerateFullDraftAction(this@MainViewModel).run()
            }
            result.onFailure {
                _status.value = "Full draft failed: ${it.message}"
                // return@launch ends the coroutine, so no pipeline tracking is set up after a
                // failed queue request.
                return@launch
            }

            val queued = result.getOrThrow()
            // Prefers the pipeline id in the queue response and falls back to the one inside the
            // returned job; both may be null.
            _activeFullDraftPipelineId.value = queued.pipelineId ?: queued.job?.pipelineId()
            runCatching { syncJobsAndManuscripts(refreshManuscripts = false) }
            stageQueuedDraftJob(queued.job)
            // Reports "submitted" only when the server returned neither a pipeline id nor a job,
            // meaning there is nothing to follow locally.
            _status.value = if (queued.pipelineId.isNullOrBlank() && queued.job == null) {
                "Full draft request submitted"
            } else {
                "Full draft queued and processing started"
            }
            // A kick failure only changes the status message; polling still starts below.
            runCatching { kickDraftQueueAfterEnqueue() }
                .onFailure {
                    _status.value = "Full draft queued, but processing could not start: ${it.message}"
                }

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
        // Clears the quote so the UI returns to its "no quote loaded" state.
        _luluBookQuote.value = null
    }

    /** Forgets what was loaded for the account, once its local data is gone. */
    internal fun clearLoadedAccountData() {
        // Book options, the Lulu quote and the account email are not reset here.
        _exportPreview.value = ""
        _jobs.value = emptyList()
        _coverAssets.value = emptyList()
    }

    fun loadLuluBookOptionsIfNeeded() {
        // Loads only once per view model while options exist; the silent refresh still runs under
        // runWithProgress.
        if (_luluBookOptions.value != null) return
        refreshLuluBookOptions(silent = true)
    }

    fun loadCoverAssetsIfNeeded() {
        // An empty list triggers a silent fetch every time, including after a fetch that returned
        // no assets.
        if (_coverAssets.value.isNotEmpty()) return
        refreshCoverAssets(silent = true)
    }

    fun loadJobsIfNeeded() {
        // Like cover assets, an empty job list is refetched silently on each call.
        if (_jobs.value.isNotEmpty()) return
        refreshDraftJobs(silent = true)
    }

    fun refreshDraftJobs(silent: Boolean = false) {
        viewModelScope.launch(Dispatchers.IO) {
            refreshDraftJobsBody(this@MainViewModel, silent)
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
        // Skipped entirely while another action holds the busy flag. Errors are swallowed and no
        // status or progress is shown.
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
            refreshCoverAssetsBody(this@MainViewModel, silent)
        }
    }

    fun refreshLuluBookOptions(silent: Boolean = false) {
        viewModelScope.launch(Dispatchers.IO) {
            // Even with silent set, the refresh runs under runWithProgress, so the busy indicator
            // appears; silent is passed through to the body.
            val result = runWithProgress("Refreshing print presets...") {
                refreshLuluBookOptionsBody(this@MainViewModel, silent)
            }
            // exceptionOrNull keeps success quiet here; the body decides what status to show on
            // success.
            result.exceptionOrNull()?.let { _status.value = "Lulu book options failed: ${it.message}" }
        }
    }

    fun quoteLuluBoundBook(
        manuscriptId: String,
        bookPresetId: String,
        quantity: Int,
        shippingOption: String,
        shippingName: String,
        street1: String,
        street2: String,
        city: String,
        stateCode: String,
        postcode: String,
        countryCode: String,
        phoneNumber: String,
        email: String,
        pageCountOverride: Int?
    ) {
        viewModelScope.launch(Dispatchers.IO) {
            val result = runWithProgress("Getting print quote...") {
                quoteLuluBoundBookBody(
                    manuscriptId = manuscriptId,
                    bookPresetId = bookPresetId,
                    quantity = quantity,
                    shippingOption = shippingOption,
                    shippingName = shippingName,
                    street1 = street1,
                    street2 = street2,
                    city = city,
                    stateCode = stateCode,
                    postcode = postcode,
                    countryCode = countryCode,
                    phoneNumber = phoneNumber,
                    email = email,
                    pageCountOverride = pageCountOverride
                )
            }
            result.exceptionOrNull()?.let { _status.value = "Print quote failed: ${it.message}" }
        }
    }

    fun orderBoundBook(
        shippingName: String,
        shippingCity: String,
        shippingCountry: String
    ) {
        viewModelScope.launch(Dispatchers.IO) {
            val result = runWithProgress("Creating bound-book order...") {
                orderBoundBookBody(shippingName, shippingCity, shippingCountry)
            }
            result.exceptionOrNull()?.let { _status.value = "Bound-book order failed: ${it.message}" }
        }
    }

    fun orderBoundBookLulu(
        manuscriptId: String,
        bookPresetId: String,
        quantity: Int,
        shippingOption: String,
        shippingName: String,
        street1: String,
        street2: String,
        city: String,
        stateCode: String,
        postcode: String,
        countryCode: String,
        phoneNumber: String,
        email: String,
        pageCountOverride: Int?,
        coverDesign: Map<String, Any>? = null
    ) {
        viewModelScope.launch(Dispatchers.IO) {
            val result = runWithProgress("Creating print order...") {
                orderBoundBookLuluBody(
                    manuscriptId = manuscriptId,
                    bookPresetId = bookPresetId,
                    quantity = quantity,
                    shippingOption = shippingOption,
                    shippingName = shippingName,
                    street1 = street1,
                    street2 = street2,
                    city = city,
                    stateCode = stateCode,
                    postcode = postcode,
                    countryCode = countryCode,
                    phoneNumber = phoneNumber,
                    email = email,
                    pageCountOverride = pageCountOverride,
                    coverDesign = coverDesign
                )
            }
            result.exceptionOrNull()?.let { _status.value = "Print order failed: ${it.message}" }
        }
    }

    fun uploadCoverAsset(imageFile: File) {
        viewModelScope.launch(Dispatchers.IO) {
            val result = runWithProgress("Uploading cover asset...") { uploadCoverAssetBody(imageFile) }
            result.exceptionOrNull()?.let { _status.value = "Cover upload failed: ${it.message}" }
        }
    }

    /**
     * A failed upload Result is thrown; on success the whole asset list is reloaded.
     */
    private suspend fun uploadCoverAssetBody(imageFile: File) {
        // getOrThrow rethrows the upload failure so runWithProgress reports it and the asset list
        // and status below are not touched.
        repository.uploadCoverAsset(imageFile).getOrThrow()
        // The whole list is replaced with a fresh fetch instead of appending the new asset.
        _coverAssets.value = repository.getCoverAssets().assets
        _status.value = "Cover asset uploaded"
    }

    fun generateCoverAsset(prompt: String) {
        viewModelScope.launch(Dispatchers.IO) {
            val result = runWithProgress("Generating cover asset...") { GenerateCoverAssetAction(this@MainViewModel, prompt).run() }
            result.exceptionOrNull()?.let { _status.value = "Cover generation failed: ${it.message}" }
        }
    }

    fun deleteCoverAsset(assetId: String) {
        viewModelScope.launch(Dispatchers.IO) {
            val result = runWithProgress("Deleting cover asset...") { deleteCoverAssetBody(assetId) }
            result.exceptionOrNull()?.let { _status.value = "Delete cover asset failed: ${it.message}" }
        }
    }

    fun refreshLuluPublishingOrderStatuses() {
        viewModelScope.launch(Dispatchers.IO) {
            runWithProgress("Refreshing print order statuses...") {
                refreshAllLuluOrderStatuses(this@MainViewModel)
            }.onFailure {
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
        viewModelScope.launch(Dispatchers.IO) {
            // Failures are ignored; no status message is shown.
            runCatching {
                // Passes true to the repository poll; nothing is updated in this view model's
                // state directly.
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

    fun consumePendingExternalUrl() {
        // Clears the pending URL so one emission is acted on once; the UI calls this after opening
        // it.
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
                saveFollowupAnswer(followupId, answerText, noteId)
            }.onFailure {
                _status.value = "Answer failed: ${it.message}"
            }
        }
    }

    fun syncNoteImages(noteId: String) {
        viewModelScope.launch(Dispatchers.IO) {
            runWithProgress("Refreshing photos...") {
                // execute returns a Result; getOrThrow turns its failure into an exception so
                // onFailure reports it.
                SyncNoteImagesAction(this@MainViewModel, noteId).execute().getOrThrow()
            }.onFailure {
                _status.value = "Photo refresh failed: ${it.message}"
            }
        }
    }

    fun uploadNoteImage(noteId: String, imageFile: File) {
        viewModelScope.launch(Dispatchers.IO) {
            runWithProgress("Uploading photo...") {
                // Upload result failures are likewise rethrown so the photo error reaches the
                // status line.
                repository.uploadNoteImageWithFallback(imageFile, noteId).getOrThrow()
            }.onFailure { e ->
                _status.value = "Photo upload failed: ${e.message}"
            }
        }
    }

    fun generateNoteImage(noteId: String, prompt: String) {
        viewModelScope.launch(Dispatchers.IO) {
            runWithProgress("Generating image...") {
                GenerateNoteImageAction(this@MainViewModel, noteId, prompt).run()
            }.onFailure { e ->
                _status.value = "Generate image failed: ${e.message}"
            }
        }
    }

    fun editNoteImage(noteId: String, sourceImageId: String, prompt: String) {
        viewModelScope.launch(Dispatchers.IO) {
            runWithProgress("Editing image...") {
                editNoteImageBody(noteId, sourceImageId, prompt)
            }.onFailure { e ->
                _status.value = "Edit image failed: ${e.message}"
            }
        }
    }

    fun deleteNoteImage(noteId: String, imageId: String) {
        viewModelScope.launch(Dispatchers.IO) {
            runWithProgress("Deleting image...") {
                deleteNoteImageBody(noteId, imageId)
            }.onFailure { e ->
                _status.value = "Delete image failed: ${e.message}"
            }
        }
    }

    fun recaptionNoteImage(noteId: String, imageId: String) {
        viewModelScope.launch(Dispatchers.IO) {
            runWithProgress("Re-captioning image...") {
                recaptionNoteImageBody(noteId, imageId)
            }.onFailure { e ->
                _status.value = "Re-caption failed: ${e.message}"
            }
        }
    }

    fun saveNoteImageCaption(noteId: String, imageId: String, captionText: String) {
        viewModelScope.launch(Dispatchers.IO) {
            runWithProgress("Saving image caption...") {
                saveNoteImageCaptionBody(noteId, imageId, captionText)
            }.onFailure { e ->
                _status.value = "Caption save failed: ${e.message}"
            }
        }
    }

    fun recaptionUncaptionedNoteImages(noteId: String) {
        viewModelScope.launch(Dispatchers.IO) {
            runWithProgress("Captioning uncaptured images...") {
                recaptionUncaptionedNoteImagesBody(noteId)
            }.onFailure { e ->
                _status.value = "Bulk caption failed: ${e.message}"
            }
        }
    }

    fun exportJson() {
        viewModelScope.launch(Dispatchers.IO) {
            runWithProgress("Preparing export...") {
                exportJsonBody()
            }.onSuccess { map ->
                _exportPreview.value = map.toString()
                _status.value = "Export ready"
            }.onFailure { e ->
                _status.value = "Export failed: ${e.message}"
            }
        }
    }

    fun deleteLocalData() {
        viewModelScope.launch(Dispatchers.IO) {
            runWithProgress(message = "Deleting local data...") {
                deleteLocalDataBody()
            }.onFailure { throwable ->
                _status.value = "Delete local data failed: ${throwable.message}"
            }
        }
    }

    fun refreshAccountProfile() {
        viewModelScope.launch(Dispatchers.IO) {
            // Errors are swallowed, and a null or blank email keeps the previously shown address.
            runCatching {
                val email = repository.getCurrentUserEmail()
                if (!email.isNullOrBlank()) {
                    _accountEmail.value = email
                }
            }
        }
    }

    fun updatePassword(newPassword: String) {
        viewModelScope.launch(Dispatchers.IO) {
            runWithProgress(message = "Updating password...") {
                UpdatePasswordAction(this@MainViewModel, newPassword).execute()
            }.onFailure { throwable ->
                _status.value = "Password update failed: ${throwable.message}"
            }
        }
    }

    fun deleteNote(noteId: String, onDeleted: (() -> Unit)? = null) {
        // Unlike the other actions, this launches on viewModelScope's default main dispatcher, so
        // onDeleted runs on the main thread.
        viewModelScope.launch {
            val result = runWithProgress(message = "Deleting note...") {
                deleteNoteBody(noteId)
            }
            result.onSuccess {
                // The selection is cleared before onDeleted runs, so the callback already sees no
                // selected note.
                _selectedNoteId.value = null
                _status.value = "Deleted note $noteId"
                onDeleted?.invoke()
            }
            result.onFailure { throwable ->
                _status.value = "Delete failed: ${throwable.message}"
            }
        }
    }
}

/**
 * Snapshot of a task list plus an optional overall progress value; as a data class, two snapshots
 * with equal fields compare equal.
 */
data class AppProgressState(
    val tasks: List<AppProgressTask>,
    val overallProgress: Float?
)

/**
 * One task entry: its message, an optional progress value and a flag marking a timed countdown.
 */
data class AppProgressTask(
    val message: String,
    val progress: Float?,
    val isTimedCountdown: Boolean
)
