package com.bravonor.biographer.viewmodel

import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.bravonor.biographer.data.BiographerRepository
import com.bravonor.biographer.db.FollowupEntity
import com.bravonor.biographer.db.ManuscriptVersionEntity
import com.bravonor.biographer.db.NoteImageEntity
import com.bravonor.biographer.db.TranscriptEntity
import com.bravonor.biographer.network.RemoteJob
import com.bravonor.biographer.service.RecordingService
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class MainViewModel(
    private val repository: BiographerRepository,
    application: Application
) : AndroidViewModel(application) {

    private val _status = MutableStateFlow("Idle")
    private val _recordingState = MutableStateFlow("idle")
    private val _activeFullDraftPipelineId = MutableStateFlow<String?>(null)
    private val _fullDraftBaselineCreatedAt = MutableStateFlow<String?>(null)
    private val _selectedNoteId = MutableStateFlow<String?>(null)
    private val _jobs = MutableStateFlow<List<RemoteJob>>(emptyList())
    private val manuscripts: StateFlow<List<ManuscriptVersionEntity>> = repository.manuscripts

    /**
     * Cancels locally only: every still-active job matching the target's scope becomes "failed"
     * with "Cancelled by user", and the list is re-sorted newest first. An id not in the list
     * changes nothing.
     */
    private fun markCancelledDraftJobs(jobId: String) {
        val target = _jobs.value.firstOrNull { it.id == jobId } ?: return
        val nowIso = Instant.now().toString()
        val targetPipeline = target.pipelineId()?.trim().orEmpty()
        val targetChapterKey = (target.payloadJson["chapterKey"] as? String)?.trim().orEmpty()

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

        // The active full-draft state is cleared only when the cancelled pipeline is the one being
        // tracked. Cancelling some other pipeline leaves the status alone.
        if (target.jobType.equals("generate_full_draft", ignoreCase = true) && targetPipeline.isNotBlank()) {
            if (_activeFullDraftPipelineId.value == targetPipeline) {
                _activeFullDraftPipelineId.value = null
                _fullDraftBaselineCreatedAt.value = null
                _status.value = "Full draft cancelled"
            }
        }
    }

    private fun isActiveJob(job: RemoteJob): Boolean {
        return job.status.equals("queued", ignoreCase = true) || job.status.equals("processing", ignoreCase = true)
    }

    /**
     * Scope of a cancel: a full draft with a pipeline id takes every active full-draft job in that
     * pipeline. An outline takes every active outline job. A chapter with a key takes active jobs
     * for that exact trimmed key. Anything else takes only the job itself.
     */
    private fun shouldCancelDraftJob(
        target: RemoteJob,
        targetPipeline: String,
        targetChapterKey: String,
        targetId: String,
        job: RemoteJob
    ): Boolean {
        // Finished or failed jobs are never rewritten, so their results survive a cancel.
        if (!isActiveJob(job)) {
            return false
        }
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
     * Makes up to 3 attempts and stops at the first run that processes a job. An attempt that
     * throws skips the 350 ms wait. An error from any attempt is rethrown after the loop unless
     * some attempt processed a job.
     */
    private suspend fun kickDraftQueueAfterEnqueue() {
        var lastError: Throwable? = null
        repeat(3) { attempt ->
            try {
                val runResult = repository.runMyJobs(maxJobs = 1)
                val pulledNewManuscripts = shouldRefreshManuscriptsAfterJobRun(runResult)
                syncJobsAndManuscripts(refreshManuscripts = pulledNewManuscripts)
                if (runResult.processed > 0) {
                    return
                }
            } catch (error: Throwable) {
                lastError = error
                return@repeat
            }
            // Waits only between attempts, so at most 2 × 350 ms in total.
            if (attempt < 2) {
                delay(350)
                runCatching { syncJobsAndManuscripts(refreshManuscripts = false) }
            }
        }
        lastError?.let { throw it }
    }

    private fun hasNewDraftVersion(
        draftType: String,
        baselineCreatedAt: String?,
        chapterKey: String? = null
    ): Boolean {
        // createdAt values are compared as strings, which orders them by time only when both use
        // the same ISO-8601 layout. A blank baseline makes any matching version count as new.
        return manuscripts.value.any { version ->
            version.draftType.equals(draftType, ignoreCase = true) &&
                (chapterKey.isNullOrBlank() || version.chapterKey.equals(chapterKey, ignoreCase = true)) &&
                (baselineCreatedAt.isNullOrBlank() || version.createdAt > baselineCreatedAt)
        }
    }

    /**
     * Returns the error text of the first failed job, or null. Jobs cancelled above are marked
     * "failed", so their "Cancelled by user" text is reported here too.
     */
    private fun hasFailedDraftJob(jobType: String, chapterKey: String? = null): String? {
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
    private fun driveDraftQueueUntil(
        successCheck: () -> Boolean,
        failureMessage: () -> String?,
        onSuccessStatus: String,
        onTimeoutStatus: String,
        maxRounds: Int = 40
    ) {
        // Rounds run back to back with no delay, and success is checked before failure. Any
        // exception ends the loop with the timeout status.
        viewModelScope.launch(Dispatchers.IO) {
            var remainingRounds = maxRounds
            try {
                while (remainingRounds > 0) {
                    remainingRounds -= 1
                    val runResult = repository.runMyJobs(maxJobs = 1)
                    val pulledNewManuscripts = shouldRefreshManuscriptsAfterJobRun(runResult)
                    syncJobsAndManuscripts(refreshManuscripts = pulledNewManuscripts)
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
                _status.value = onTimeoutStatus
            }
        }
    }

    fun transcriptsForNote(noteId: String): Flow<List<TranscriptEntity>> = repository.transcriptsForNote(noteId)
    fun followupsForNote(noteId: String): Flow<List<FollowupEntity>> = repository.followupsForNote(noteId)
    fun noteImagesForNote(noteId: String): Flow<List<NoteImageEntity>> = repository.noteImagesForNote(noteId)

    fun selectNote(noteId: String?) {
        _selectedNoteId.value = noteId
    }

    fun startRecording(context: Context) {
        val intent = Intent(context, RecordingService::class.java)
            .setAction("com.bravonor.biographer.action.START_RECORDING")
        ContextCompat.startForegroundService(context, intent)
        _recordingState.value = "recording"
    }

    fun pauseRecording(context: Context) {
        val intent = Intent(context, RecordingService::class.java)
            .setAction("com.bravonor.biographer.action.PAUSE_RECORDING")
        context.startService(intent)
    }

}
