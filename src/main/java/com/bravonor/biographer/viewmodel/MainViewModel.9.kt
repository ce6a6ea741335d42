package com.bravonor.biographer.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.bravonor.biographer.data.BiographerRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = BiographerRepository(
        database = BiographerDatabase.getInstance(application),
        syncScheduler = SyncScheduler(application),
        syncNetworkMonitor = SyncNetworkMonitor(application),
        encryptionSettingsStore = EncryptionSettingsStore(application),
        encryptionEngine = EncryptionEngine(application),
        authSessionStore = AuthSessionStore(application)
    )

    private data class ProgressEntry(
        val message: String,
        val progress: Float?,
        val priority: Int,
        val order: Long,
        val stageIndex: Int?,
        val stageCount: Int?
    )

    private val _accountEmail = MutableStateFlow<String?>(null)

    private val _status = MutableStateFlow("Ready")

    /**
     * Seeded with a fixed list, not read from the repository.
     */
    private val _essays = MutableStateFlow(
        listOf(
            EssaySummary(id = 1, title = "Welcome Essay", updatedAtLabel = "Today"),
            EssaySummary(id = 2, title = "Career Reflection", updatedAtLabel = "Yesterday")
        )
    )

    /**
     * Eagerly starts collecting as soon as the ViewModel is built and keeps collecting until
     * viewModelScope is cleared. Until the repository emits, readers see the empty list, so "not
     * loaded yet" looks the same as "no notes".
     */
    private val _notes = repository.notes.stateIn(
        viewModelScope,
        SharingStarted.Eagerly,
        emptyList()
    )

    private val _calendarEvents = repository.calendarEvents.stateIn(
        viewModelScope,
        SharingStarted.Eagerly,
        emptyList()
    )

    private val _notebooks = repository.notebooks.stateIn(
        viewModelScope,
        SharingStarted.Eagerly,
        emptyList()
    )

    private val _selectedNoteId = MutableStateFlow<String?>(null)

    fun deleteLocalData() {
        viewModelScope.launch(Dispatchers.IO) {
            runWithProgress(message = "Deleting local data...") {
                repository.deleteLocalData()
            }.onFailure { throwable ->
                _status.value = "Delete local data failed: ${throwable.message}"
            }
        }
    }

    fun refreshAccountProfile() {
        viewModelScope.launch(Dispatchers.IO) {
            // Any failure is swallowed here, and a null or blank email keeps the previous value,
            // so the email never goes from set back to null.
            runCatching {
                val email = repository.getCurrentUserEmail()
                if (!email.isNullOrBlank()) {
                    _accountEmail.value = email
                }
            }
        }
    }

    fun updatePassword(newPassword: String) {
        viewModelScope.launch(Dispatchers.IO) {
            runWithProgress(message = "Updating password...") {
                repository.updatePassword(newPassword)
            }.onFailure { throwable ->
                _status.value = "Password update failed: ${throwable.message}"
            }
        }
    }

    fun deleteNote(noteId: String, onDeleted: (() -> Unit)? = null) {
        // This launch has no IO dispatcher, so the success and failure blocks, including
        // onDeleted, run on viewModelScope's main dispatcher.
        viewModelScope.launch {
            val result = runWithProgress(message = "Deleting note...") {
                repository.deleteNote(noteId)
            }
            result.onSuccess {
                // The selection is cleared before onDeleted runs, so the callback never sees the
                // deleted note as selected.
                _selectedNoteId.value = null
                _status.value = "Deleted note $noteId"
                onDeleted?.invoke()
            }
            result.onFailure { throwable ->
                _status.value = "Delete failed: ${throwable.message}"
            }
        }
    }
}

data class AppProgressState(
    val tasks: List<AppProgressTask>,
    val overallProgress: Float?
)

data class AppProgressTask(
    val message: String,
    val progress: Float?,
    val isTimedCountdown: Boolean
)
