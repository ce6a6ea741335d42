package com.bravonor.biographer.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import com.bravonor.biographer.viewmodel.MainViewModel

/**
 * Extension on LazyItemScope, so it can only be called inside a lazy list item. It has no layout
 * container of its own, so its children stack in the caller's layout.
 */
@Composable
private fun LazyItemScope.NoteDetailItemContent(
    noteId: String,
    cloudAudioUrl: String,
    clipboardManager: ClipboardManager,
    context: Context,
    viewModel: MainViewModel,
    showDeleteDialog: MutableState<Boolean>,
) {
    ScreenHeader("Note detail", "Review transcript output and answer follow-up questions.")
    // Shows only the last 8 characters of the id. An id shorter than 8 characters is shown whole.
    Text("Note ID: ${noteId.takeLast(8)}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
    Spacer(Modifier.height(6.dp))
    // A whitespace-only URL counts as missing and shows the hint instead.
    if (cloudAudioUrl.isNotBlank()) {
        Text("Cloud audio URL available", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        Text(cloudAudioUrl, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(6.dp))
        PressableOutlinedButton(
            onClick = {
                clipboardManager.setText(AnnotatedString(cloudAudioUrl))
                Toast.makeText(context, "Cloud audio URL copied", Toast.LENGTH_SHORT).show()
            },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Copy Cloud Audio URL") }
    } else {
        Text(
            "Cloud audio URL not available yet. Tap Refresh after sync/upload finishes.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
    Spacer(Modifier.height(8.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Both actions pass only the note id. Their results reach this screen only through view
        // model state.
        PressableButton(onClick = { viewModel.rerunCloudTranscription(noteId) }) { Text("Transcribe In Cloud") }
        PressableOutlinedButton(onClick = { viewModel.syncNoteDetail(noteId) }) { Text("Refresh Note Detail") }
    }
    Spacer(Modifier.height(8.dp))
    PressableOutlinedButton(
        onClick = { showDeleteDialog.value = true },
        modifier = Modifier.fillMaxWidth(),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error),
    ) { Text("Delete Recording") }
}
