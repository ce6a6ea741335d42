package com.bravonor.biographer.viewmodel

internal suspend fun MainViewModel.cancelDraftJobBody(jobId: String) {
    // Marked before the repository call, so the mark stays even if cancelJob throws.
    markCancelledDraftJobs(jobId)
    repository.cancelJob(jobId)
    // First parameter keeps its default; the second is passed explicitly as false.
    syncJobsAndManuscripts(refreshManuscripts = false)
    _status.value = "Job cancelled"
}
