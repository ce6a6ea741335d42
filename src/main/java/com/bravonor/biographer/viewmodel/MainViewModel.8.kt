package com.bravonor.biographer.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

// Note-image actions (upload, generate, edit, delete, re-caption, caption save), the bulk
// re-caption and the JSON export. Each one runs its work on the IO dispatcher behind a
// progress message and reports a failure through the status flow.
class MainViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * This is written from IO-dispatcher coroutines. MutableStateFlow accepts value writes from
     * any thread, so no switch to the main dispatcher is made.
     */
    private val _status = MutableStateFlow("Ready")
    /**
     * Empty until an export succeeds. A failed export keeps the previous preview.
     */
    private val _exportPreview = MutableStateFlow("")

    fun uploadNoteImage(noteId: String, imageFile: File) {
        // Each call starts its own coroutine in viewModelScope, so actions run side by side and
        // are not queued. The last one to finish sets the status, and clearing the ViewModel
        // cancels any that are still running.
        viewModelScope.launch(Dispatchers.IO) {
            // The failure of the returned result becomes the status message.
            runWithProgress("Uploading photo...") {
                uploadNoteImageWork(noteId, imageFile)
            }.onFailure { e ->
                _status.value = "Photo upload failed: ${e.message}"
            }
        }
    }

    fun generateNoteImage(noteId: String, prompt: String) {
        viewModelScope.launch(Dispatchers.IO) {
            runWithProgress("Generating image...") {
                generateNoteImageWork(noteId, prompt)
            }.onFailure { e ->
                _status.value = "Generate image failed: ${e.message}"
            }
        }
    }

    fun editNoteImage(noteId: String, sourceImageId: String, prompt: String) {
        viewModelScope.launch(Dispatchers.IO) {
            runWithProgress("Editing image...") {
                editNoteImageWork(noteId, sourceImageId, prompt)
            }.onFailure { e ->
                _status.value = "Edit image failed: ${e.message}"
            }
        }
    }

    fun deleteNoteImage(noteId: String, imageId: String) {
        viewModelScope.launch(Dispatchers.IO) {
            runWithProgress("Deleting image...") {
                deleteNoteImageWork(noteId, imageId)
            }.onFailure { e ->
                _status.value = "Delete image failed: ${e.message}"
            }
        }
    }

    fun recaptionNoteImage(noteId: String, imageId: String) {
        viewModelScope.launch(Dispatchers.IO) {
            runWithProgress("Re-captioning image...") {
                recaptionNoteImageWork(noteId, imageId)
            }.onFailure { e ->
                _status.value = "Re-caption failed: ${e.message}"
            }
        }
    }

    fun saveNoteImageCaption(noteId: String, imageId: String, captionText: String) {
        viewModelScope.launch(Dispatchers.IO) {
            runWithProgress("Saving image caption...") {
                saveNoteImageCaptionWork(noteId, imageId, captionText)
            }.onFailure { e ->
                _status.value = "Caption save failed: ${e.message}"
            }
        }
    }

    fun recaptionUncaptionedNoteImages(noteId: String) {
        viewModelScope.launch(Dispatchers.IO) {
            runWithProgress("Captioning uncaptured images...") {
                recaptionUncaptionedNoteImagesWork(noteId)
            }.onFailure { e ->
                _status.value = "Bulk caption failed: ${e.message}"
            }
        }
    }

    fun exportJson() {
        viewModelScope.launch(Dispatchers.IO) {
            runWithProgress("Preparing export...") {
                exportJsonWork()
            }.onSuccess { map ->
                _exportPreview.value = map.toString()
                // Set after the preview, so a collector that reacts to "Export ready" already
                // finds the new preview text.
                _status.value = "Export ready"
            }.onFailure { e ->
                _status.value = "Export failed: ${e.message}"
            }
        }
    }
}
