/*
 * Runs the user's jobs under a limit, resyncs jobs and, if the response warrants, manuscripts,
 * then reports the outcome.
 */
package com.bravonor.biographer.viewmodel

internal suspend fun MainViewModel.runMyDraftJobsBody(limit: Int) {
    val response = repository.runMyJobs(limit = limit)
    syncJobsAndManuscripts(refreshManuscripts = shouldRefreshManuscriptsAfterJobRun(response))
    // Status matching ignores case, so "FAILED" counts too.
    val failedCount = response.results.count { it.status.equals("failed", ignoreCase = true) }
    _status.value =
        if (failedCount > 0) {
            "Ran ${response.processed} job(s), $failedCount failed"
        } else {
            "Ran ${response.processed} job(s)"
        }
}
