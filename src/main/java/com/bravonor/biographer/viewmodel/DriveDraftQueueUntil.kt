/*
 * Drives draft processing by running one queued job per round and refreshing jobs and manuscripts
 * after each run, then reports success, failure or timeout through the shared status.
 */
package com.bravonor.biographer.viewmodel

import kotlinx.coroutines.delay

// Runs queued jobs one at a time until the check passes, a failure is reported or the rounds run out.
internal suspend fun MainViewModel.driveDraftQueueUntil(
    maxRounds: Int,
    successCheck: () -> Boolean,
    onSuccessStatus: String,
    onTimeoutStatus: String,
    failureMessage: () -> String?
) {
    for (i in 0 until maxRounds) {
        runCatching { repository.runMyJobs(limit = 1) }
            .onSuccess { response ->
                shouldRefreshManuscriptsAfterJobRun(response)
                syncJobsAndManuscripts(refreshManuscripts = true)
            }
            .onFailure { error ->
                _status.value = "Draft processing failed: ${error.message}"
                // onFailure is inline, so this return leaves the whole function and not just the
                // lambda.
                return
            }

        if (successCheck()) {
            _status.value = onSuccessStatus
            return
        }

        val failure = failureMessage()
        if (!failure.isNullOrBlank()) {
            _status.value = failure
            return
        }

        // Each round ends with a two-second pause, including the last, so five rounds wait ten
        // seconds plus job time.
        delay(2000)
    }

    // One last check after the final pause, so a draft that finished during it still reports
    // success.
    _status.value = if (successCheck()) onSuccessStatus else onTimeoutStatus
}
