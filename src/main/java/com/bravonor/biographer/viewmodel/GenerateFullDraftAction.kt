/*
 * Asks the repository to enqueue a full draft and returns its enqueue response unchanged.
 */
package com.bravonor.biographer.viewmodel

import com.bravonor.biographer.network.EnqueueJobResponse

internal class GenerateFullDraftAction(
    private val viewModel: MainViewModel,
) {
    suspend fun run(): EnqueueJobResponse = viewModel.repository.generateFullDraft()
}
