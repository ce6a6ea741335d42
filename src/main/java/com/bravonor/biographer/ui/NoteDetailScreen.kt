/*
 * Shows one note in detail as a lazy column: note actions, photo tools with a card per image,
 * transcripts that can be edited in place, and follow-up questions that take answers. Images,
 * transcripts and follow-ups come from per-note view model flows, while typed text lives in local
 * state maps keyed by transcript or follow-up id. Delete requests for the note or an image only
 * set state, and the confirmation dialogs at the end perform the deletion.
 */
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
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.bravonor.biographer.db.NoteImageEntity
import com.bravonor.biographer.rememberImagePicker
import com.bravonor.biographer.viewmodel.MainViewModel
import kotlinx.coroutines.Dispatchers

@Composable
fun NoteDetailScreen(viewModel: MainViewModel, noteId: String, onBack: () -> Unit) {
    val context = LocalContext.current
    val clipboardManager = LocalClipboardManager.current
    val notes by viewModel.notes.collectAsState(Dispatchers.Main)
    // The flows are created inside remember(noteId), so each recomposition reuses one flow per
    // note instead of asking the view model again; they start from an empty list until the first
    // emission. Images stay a State object because the photos item also takes it.
    val noteImagesState = remember(noteId) { viewModel.noteImagesForNote(noteId) }.collectAsState(emptyList(), Dispatchers.Main)
    val transcripts by remember(noteId) { viewModel.transcriptsForNote(noteId) }.collectAsState(emptyList(), Dispatchers.Main)
    val followups by remember(noteId) { viewModel.followupsForNote(noteId) }.collectAsState(emptyList(), Dispatchers.Main)
    val showDeleteDialog = remember { mutableStateOf(false) }
    val pendingDeleteImageState = remember { mutableStateOf<NoteImageEntity?>(null) }
    val generatePromptState = remember { mutableStateOf("") }
    val editSourceImageIdState = remember { mutableStateOf("") }
    val editPromptState = remember { mutableStateOf("") }
    // drafts holds the transcript text being edited and editingIds marks which transcripts are in
    // edit mode, both by transcript id; answers holds typed follow-up answers by follow-up id.
    val drafts = remember { mutableStateMapOf<String, String>() }
    val editingIds = remember { mutableStateMapOf<String, Boolean>() }
    val answers = remember { mutableStateMapOf<String, String>() }
    // Each picked image file is uploaded straight to this note.
    val imagePickerLauncher = rememberImagePicker { file -> viewModel.uploadNoteImage(noteId, file) }
    // Empty when the note is not in the loaded list or has no cloud audio URL.
    val cloudAudioUrl = notes.firstOrNull { it.id == noteId }?.cloudAudioUrl.orEmpty()

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The back button and the note's own content share the first item, so Back stays at the
        // top of the list.
        item {
            PressableTextButton(onClick = onBack) { Text("Back to notes") }
            NoteDetailItemContent(noteId, cloudAudioUrl, clipboardManager, context, viewModel, showDeleteDialog)
        }
        item {
            NoteDetailPhotosItemContent(
                viewModel, noteId, noteImagesState, imagePickerLauncher,
                generatePromptState, editSourceImageIdState, editPromptState,
            )
            PressableOutlinedButton(onClick = { viewModel.recaptionUncaptionedNoteImages(noteId) }) {
                Text("Caption all uncaptioned")
            }
        }
        // Keyed on id and captionText, so when a new caption arrives from the flow the field
        // resets to it, dropping any unsaved edit for that image.
        items(noteImagesState.value, key = { it.id }) { image ->
            val caption = remember(image.id, image.captionText) { mutableStateOf(image.captionText.orEmpty()) }
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp)) {
                    // takeLast(8) shows at most the last eight characters of the id.
                    Text("${image.kind} · ${image.status} · ${image.id.takeLast(8)}", style = MaterialTheme.typography.bodySmall)
                    image.prompt?.let { Text(it) }
                    OutlinedTextField(
                        value = caption.value,
                        onValueChange = { caption.value = it },
                        label = { Text("Caption") },
                        modifier = Modifier.fillMaxWidth().bringIntoViewOnFocus(),
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        // Saves the text in the field as typed, even if it is blank.
                        PressableTextButton(onClick = { viewModel.saveNoteImageCaption(noteId, image.id, caption.value) }) {
                            Text("Save caption")
                        }
                        PressableTextButton(onClick = { viewModel.recaptionNoteImage(noteId, image.id) }) { Text("Recaption") }
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        // Both clicks are built from the image plus shared state: the source id
                        // state is the one the photos item reads, and the delete state drives the
                        // image confirmation dialog at the end.
                        PressableTextButton(onClick = NoteDetailSourceImageClick(image, editSourceImageIdState)) {
                            Text("Use as source")
                        }
                        PressableTextButton(onClick = NoteDetailDeleteImageClick(image, pendingDeleteImageState)) {
                            Text("Delete image")
                        }
                    }
                }
            }
        }
        item { Text("Transcripts", style = MaterialTheme.typography.titleLarge) }
        if (transcripts.isEmpty()) item { EmptyState("No transcript yet.") }
        // A transcript is in edit mode only when editingIds holds true for it; a missing entry
        // shows the read-only text.
        items(transcripts, key = { it.id }) { transcript ->
            if (editingIds[transcript.id] == true) {
                // Read once here and passed to both the field and the save action, so save
                // receives the text shown in this composition.
                val currentDraft = drafts[transcript.id].orEmpty()
                OutlinedTextField(
                    value = currentDraft,
                    onValueChange = TranscriptDraftUpdate(drafts, transcript),
                    label = { Text("Transcript") },
                    modifier = Modifier.fillMaxWidth().bringIntoViewOnFocus(),
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    PressableButton(onClick = TranscriptEditSave(viewModel, noteId, transcript, currentDraft, editingIds)) {
                        Text("Save transcript")
                    }
                    PressableOutlinedButton(onClick = TranscriptEditCancel(drafts, transcript, editingIds)) { Text("Cancel") }
                }
            } else {
                Text(transcript.cleanedTranscript)
                PressableTextButton(onClick = TranscriptEditStart(drafts, transcript, editingIds)) { Text("Edit transcript") }
            }
        }
        item { Text("Follow-up questions", style = MaterialTheme.typography.titleLarge) }
        if (followups.isEmpty()) item { EmptyState("No follow-up questions yet.") }
        items(followups, key = { it.id }) { followup ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp)) {
                    Text(followup.questionText, style = MaterialTheme.typography.titleMedium)
                    Text(followup.reason, style = MaterialTheme.typography.bodySmall)
                    // Answered questions show only their answer; otherwise a field and a Send
                    // button appear, and the button is enabled once the typed answer is non-blank.
                    if (followup.answerText != null) {
                        Text("Answer: ${followup.answerText}")
                    } else {
                        OutlinedTextField(
                            value = answers[followup.id].orEmpty(),
                            onValueChange = { answers[followup.id] = it },
                            label = { Text("Your answer") },
                            modifier = Modifier.fillMaxWidth().bringIntoViewOnFocus(),
                        )
                        // The answer is sent as typed, without trimming.
                        PressableButton(
                            onClick = { viewModel.answerFollowup(followup.id, noteId, answers[followup.id].orEmpty()) },
                            enabled = !answers[followup.id].isNullOrBlank(),
                        ) { Text("Send answer") }
                    }
                }
            }
        }
    }

    // The dialog closes first, and onBack is given to deleteNote as its callback rather than
    // called here, so leaving the screen waits on the view model.
    if (showDeleteDialog.value) {
        AlertDialog(
            onDismissRequest = { showDeleteDialog.value = false },
            title = { Text("Delete this note?") },
            text = { Text("The recording, its transcripts and answers are removed.") },
            confirmButton = {
                PressableTextButton(onClick = {
                    showDeleteDialog.value = false
                    viewModel.deleteNote(noteId) { onBack() }
                }) { Text("Delete note") }
            },
            dismissButton = { PressableTextButton(onClick = { showDeleteDialog.value = false }) { Text("Cancel") } },
        )
    }
    // The image comes from the pending state captured by let; clearing that state before deleting
    // closes the dialog at once.
    pendingDeleteImageState.value?.let { image ->
        AlertDialog(
            onDismissRequest = { pendingDeleteImageState.value = null },
            title = { Text("Delete this image?") },
            confirmButton = {
                PressableTextButton(onClick = {
                    pendingDeleteImageState.value = null
                    viewModel.deleteNoteImage(noteId, image.id)
                }) { Text("Delete") }
            },
            dismissButton = { PressableTextButton(onClick = { pendingDeleteImageState.value = null }) { Text("Cancel") } },
        )
    }
}
