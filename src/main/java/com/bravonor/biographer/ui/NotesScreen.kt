package com.bravonor.biographer.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.bravonor.biographer.viewmodel.MainViewModel
import kotlinx.coroutines.Dispatchers

/** Records or types a memory and lists the notes; onStartRecording asks for permissions first. */
@Composable
fun NotesScreen(viewModel: MainViewModel, onStartRecording: () -> Unit, onOpenNote: (String) -> Unit) {
    val context = LocalContext.current
    val notes by viewModel.notes.collectAsState(Dispatchers.Main)
    val recordingState by viewModel.recordingState.collectAsState(Dispatchers.Main)
    val draft by viewModel.onDeviceTranscriptDraft.collectAsState(Dispatchers.Main)
    val status by viewModel.status.collectAsState(Dispatchers.Main)
    val isBusy by viewModel.isBusy.collectAsState(Dispatchers.Main)
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item {
            ScreenHeader("Memories", "Record or type a memory; each one becomes a note.")
            StatusBanner(status)
        }
        item {
            Text("Recording: $recordingState", style = MaterialTheme.typography.bodyMedium)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                when (recordingState) {
                    "recording" -> {
                        PressableOutlinedButton(onClick = { viewModel.pauseRecording(context) }) { Text("Pause") }
                        PressableButton(onClick = { viewModel.stopRecording(context) }) { Text("Stop") }
                    }
                    "paused" -> {
                        PressableOutlinedButton(onClick = { viewModel.resumeRecording(context) }) { Text("Resume") }
                        PressableButton(onClick = { viewModel.stopRecording(context) }) { Text("Stop") }
                    }
                    else -> PressableButton(onClick = onStartRecording) { Text("Start recording") }
                }
            }
        }
        item {
            OutlinedTextField(
                value = draft,
                onValueChange = viewModel::setOnDeviceTranscriptDraft,
                label = { Text("Type a memory") },
                modifier = Modifier.fillMaxWidth().bringIntoViewOnFocus(),
                minLines = 3,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                PressableButton(onClick = viewModel::saveTypedMemory, enabled = draft.isNotBlank() && !isBusy) {
                    Text("Save memory")
                }
                PressableOutlinedButton(onClick = viewModel::refreshRemote, enabled = !isBusy) { Text("Refresh notes") }
            }
        }
        if (notes.isEmpty()) {
            item { EmptyState("No notes yet. Record or type your first memory.") }
        }
        items(notes, key = { it.id }) { note ->
            Card(
                onClick = {
                    viewModel.selectNote(note.id)
                    onOpenNote(note.id)
                },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Column(Modifier.padding(12.dp)) {
                    Text(note.recordedAt, style = MaterialTheme.typography.titleMedium)
                    Text("${note.status} · ${note.durationMs / 1000} s", style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}
