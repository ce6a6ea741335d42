/*
 * Queues generation of one chapter, then drives the draft queue until a chapter newer than the
 * pre-request baseline appears, a matching job failure is reported, or polling times out. Status
 * text on the view model is updated at each stage.
 */
package com.bravonor.biographer.viewmodel

internal class GenerateChapterAction(
    private val viewModel: MainViewModel,
    private val chapterKey: String,
) {
    suspend fun run() {
        val normalizedChapterKey = chapterKey.trim()
        // The baseline is the newest existing chapter whose key matches the trimmed key, ignoring
        // case. If there is none, the baseline is null.
        val previousChapter = viewModel.manuscripts.value
            .filter { it.draftType.equals("chapter", ignoreCase = true) && it.chapterKey.equals(normalizedChapterKey, ignoreCase = true) }
            .maxByOrNull { it.createdAt }
        val queued = viewModel.runWithProgress("Queueing chapter generation...") {
            viewModel.repository.generateChapter(normalizedChapterKey)
        }.getOrElse { error ->
            viewModel._status.value = "Chapter failed: ${error.message}"
            // If the enqueue fails, the status is set and the method returns before any sync,
            // staging or polling happens.
            return
        }
        // Sync errors are swallowed so that staging and polling still go ahead.
        runCatching { viewModel.syncJobsAndManuscripts(refreshManuscripts = false) }
        viewModel.stageQueuedDraftJob(queued.job)
        viewModel._status.value = if (queued.job != null) {
            "Chapter queued and processing started"
        } else {
            "Chapter request submitted"
        }

        // A failure here only overwrites the status; the polling below still runs.
        runCatching { viewModel.kickDraftQueueAfterEnqueue() }
            .onFailure { viewModel._status.value = "Chapter queued, but processing could not start: ${it.message}" }

        viewModel.driveDraftQueueUntil(
            successCheck = {
                viewModel.hasNewDraftVersion(
                    draftType = "chapter",
                    baselineCreatedAt = previousChapter?.createdAt,
                    chapterKey = normalizedChapterKey,
                )
            },
            failureMessage = {
                viewModel.failedDraftJobError("generate_chapter", normalizedChapterKey)?.let { error -> "Chapter failed: $error" }
            },
            onSuccessStatus = "Chapter ready",
            onTimeoutStatus = "Chapter is still processing. Reopen Draft in a few seconds.",
        )
    }
}
