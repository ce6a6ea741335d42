package com.bravonor.biographer.viewmodel

import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.bravonor.biographer.data.BiographerRepository
import com.bravonor.biographer.service.RecordingService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MainViewModel(
    application: Application
) : AndroidViewModel(application) {

    internal val repository: BiographerRepository
    private val _recordingState: MutableStateFlow<String>
    internal val _status: MutableStateFlow<String>
    private val _selectedLanguageMode: MutableStateFlow<String>
    internal val _onDeviceTranscriptDraft: MutableStateFlow<String>

    /**
     * The intent only carries an action; RecordingService decides what resuming means.
     */
    fun resumeRecording(context: Context) {
        context.startService(
            Intent(context, RecordingService::class.java).setAction("com.bravonor.biographer.action.RESUME_RECORDING")
        )
    }

    fun stopRecording(context: Context) {
        context.startService(
            Intent(context, RecordingService::class.java).setAction("com.bravonor.biographer.action.STOP_RECORDING")
        )
    }

    fun onRecordingBroadcast(
        state: String,
        filePath: String?,
        recordedAt: String?,
        durationMs: Long,
        onDeviceTranscript: String?
    ) {
        // This is set before the save is launched, so saveTypedMemory sees the new state at once.
        _recordingState.value = state
        // Only a "finished" state with both a file path and a timestamp is saved. Every other
        // state only updates _recordingState, so a broadcast that is missing either value is
        // dropped without a status message.
        if (state == "finished" && !filePath.isNullOrBlank() && !recordedAt.isNullOrBlank()) {
            viewModelScope.launch(Dispatchers.IO) {
                runWithProgress("Saving note...") {
                    saveRecordedNote(
                        filePath = filePath,
                        recordedAt = recordedAt,
                        durationMs = durationMs,
                        onDeviceTranscript = onDeviceTranscript
                    )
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
        // The trimmed text is both checked and saved, so surrounding whitespace is never stored.
        val typedText = _onDeviceTranscriptDraft.value.trim()
        if (typedText.isBlank()) {
            _status.value = "Type a memory before saving."
            return
        }
        // Typed text is refused while a recording is active or paused. The blank check above runs
        // first, so empty input gets its own message.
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
        // Reads the mode back from the repository instead of using the argument, so the shown mode
        // matches what was stored. Any value other than "german" is reported as English.
        _selectedLanguageMode.value = repository.getPreferredLanguageMode()
        _status.value = if (_selectedLanguageMode.value == "german") {
            "Story language set to German"
        } else {
            "Story language set to English"
        }
    }

    fun refreshRemote() {
        viewModelScope.launch(Dispatchers.IO) {
            runWithProgress("Syncing...") {
                refreshFromRemote()
            }.onFailure { throwable ->
                _status.value = "Sync failed: ${throwable.message}"
            }
        }
    }

    fun signUpWithEmailPassword(email: String, password: String) {
        viewModelScope.launch(Dispatchers.IO) {
            runWithProgress("Creating account...") {
                createAccount(email, password)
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
                // getOrThrow turns a failed Result into an exception, so onFailure below reports
                // it like the other actions.
                loginWithBiometrics().getOrThrow()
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

}
