/*
 * Fetches jobs and, optionally, refreshes manuscripts concurrently in the caller's scope. It then
 * merges the fetched jobs with locally known active ones and updates tracked draft statuses once
 * both fetches finish.
 */
package com.bravonor.biographer.viewmodel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal class SyncJobsAndManuscriptsAction(
    private val model: MainViewModel,
    private val refreshManuscripts: Boolean,
    private val jobsLimit: Int,
) {
    suspend fun execute(scope: CoroutineScope) {
        val jobsDeferred = scope.async { model.repository.getJobs(jobsLimit) }
        val manuscriptsDeferred = if (refreshManuscripts) {
            scope.async { model.repository.refreshManuscriptsOnly() }
        } else {
            null
        }

        // Keep locally known queued or processing jobs that the fetch did not return.
        val fetchedJobs = jobsDeferred.await().jobs
        val localActiveJobsMissingFromFetch = model._jobs.value.filter { job ->
            (job.status.equals("queued", ignoreCase = true) || job.status.equals("processing", ignoreCase = true)) &&
                fetchedJobs.none { it.id == job.id }
        }
        // Fetched jobs come first, so they win on duplicate ids. The list is ordered newest
        // createdAt first.
        model._jobs.value = (fetchedJobs + localActiveJobsMissingFromFetch)
            .distinctBy { it.id }
            .sortedByDescending { it.createdAt }
        // Awaited only after the jobs are stored, so a failed refresh still leaves the jobs
        // updated but skips the draft status update.
        manuscriptsDeferred?.await()

        model.updateTrackedDraftStatuses()
    }
}
