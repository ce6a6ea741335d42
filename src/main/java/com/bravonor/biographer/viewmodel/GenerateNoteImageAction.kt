/*
 * Starts image generation for one note; the status only says the request started, not that the
 * image exists.
 */
package com.bravonor.biographer.viewmodel

internal class GenerateNoteImageAction(
    private val viewModel: MainViewModel,
    private val noteId: String,
    private val prompt: String,
) {
    suspend fun run() {
        viewModel.repository.generateNoteImage(noteId, prompt)
        viewModel._status.value = "Image generation started"
    }
}
