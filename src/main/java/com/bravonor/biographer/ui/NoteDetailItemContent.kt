/*
 * Renders two lazy-list item bodies for a note's detail screen: one for the note's cloud audio URL
 * and transcript actions, one for its photos. All state is hoisted. The caller passes in the
 * MutableState values (the delete-dialog flag, prompt texts, the source image ID) and the image
 * picker launcher, and these composables only read and write them. Every user action ends in
 * either a MainViewModel call keyed by noteId, a clipboard write, a launcher call, or a state
 * change. Nothing here performs work itself or shows a dialog.
 */
package com.bravonor.biographer.ui

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import com.bravonor.biographer.db.NoteImageEntity
import com.bravonor.biographer.viewmodel.MainViewModel

@Composable
internal fun LazyItemScope.NoteDetailItemContent(
    noteId: String,
    cloudAudioUrl: String,
    clipboardManager: ClipboardManager,
    context: Context,
    viewModel: MainViewModel,
    showDeleteDialog: MutableState<Boolean>,
) {
    ScreenHeader("Note detail", "Review transcript output and answer follow-up questions.")
    // takeLast(8) shows only the last eight characters of the ID; an ID shorter than eight, such
    // as "abc", is shown whole.
    Text("Note ID: ${noteId.takeLast(8)}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
    Spacer(Modifier.height(6.dp))
    // isNotBlank treats a whitespace-only URL like an empty one, so "  " takes the else branch and
    // no copy button appears.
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
        // Both buttons only pass noteId to the view model and ignore any result, so updated
        // content must come back through state the view model exposes.
        PressableButton(onClick = { viewModel.rerunCloudTranscription(noteId) }) { Text("Transcribe In Cloud") }
        PressableOutlinedButton(onClick = { viewModel.syncNoteDetail(noteId) }) { Text("Refresh Note Detail") }
    }
    Spacer(Modifier.height(8.dp))
    // Tapping only sets showDeleteDialog to true. Any confirmation and the actual deletion are
    // left to whatever observes that flag.
    PressableOutlinedButton(
        onClick = { showDeleteDialog.value = true },
        modifier = Modifier.fillMaxWidth(),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error),
    ) { Text("Delete Recording") }
}

@Composable
internal fun LazyItemScope.NoteDetailPhotosItemContent(
    viewModel: MainViewModel,
    noteId: String,
    noteImagesState: State<List<NoteImageEntity>>,
    imagePickerLauncher: ManagedActivityResultLauncher<String, Uri?>,
    generatePromptState: MutableState<String>,
    editSourceImageIdState: MutableState<String>,
    editPromptState: MutableState<String>,
) {
    Text("Photos", style = MaterialTheme.typography.titleLarge)
    Text(
        "Upload a photo, generate an image from this note + prompt (NonoBanana), or edit an existing image.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
    )

    Spacer(Modifier.height(8.dp))
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The string is the MIME filter passed to the caller-owned launcher, and the picked Uri
        // goes to that launcher's own result callback.
        PressableButton(onClick = {
            imagePickerLauncher.launch("image/*")
        }) { Text("Upload Image") }
        PressableOutlinedButton(onClick = { viewModel.syncNoteImages(noteId) }) { Text("Refresh") }
    }

    Spacer(Modifier.height(8.dp))
    // bringIntoViewOnFocus keeps the focused field scrolled into view inside the lazy list.
    OutlinedTextField(
        value = generatePromptState.value,
        onValueChange = { generatePromptState.value = it },
        label = { Text("Generate Prompt") },
        placeholder = { Text("Describe the image you want") },
        modifier = Modifier.fillMaxWidth().bringIntoViewOnFocus(),
    )

    Spacer(Modifier.height(8.dp))
    // The view model receives the prompt before it is cleared, because clearing first would send
    // an empty string. After a tap the button is disabled again until new text is typed.
    PressableButton(
        onClick = {
            viewModel.generateNoteImage(noteId, generatePromptState.value)
            generatePromptState.value = ""
        },
        enabled = generatePromptState.value.isNotBlank(),
    ) {
        Text("Generate New Image")
    }

    Spacer(Modifier.height(8.dp))
    // The ID is free text and is not checked against noteImagesState, so any non-blank value
    // enables the edit button.
    OutlinedTextField(
        value = editSourceImageIdState.value,
        onValueChange = { editSourceImageIdState.value = it },
        label = { Text("Edit Source Image ID") },
        placeholder = { Text("Tap \"Use Selected\" or copy from list") },
        modifier = Modifier.fillMaxWidth().bringIntoViewOnFocus(),
    )

    Spacer(Modifier.height(8.dp))
    OutlinedTextField(
        value = editPromptState.value,
        onValueChange = { editPromptState.value = it },
        label = { Text("Edit Instruction") },
        placeholder = { Text("e.g., \"Make it more nostalgic and cinematic\"") },
        modifier = Modifier.fillMaxWidth().bringIntoViewOnFocus(),
    )

    Spacer(Modifier.height(8.dp))
    // Both the source ID and the instruction must be non-blank to enable the button. Only the
    // instruction is cleared afterwards, so another instruction can target the same source image
    // without re-entering its ID.
    PressableButton(
        onClick = {
            viewModel.editNoteImage(noteId, editSourceImageIdState.value, editPromptState.value)
            editPromptState.value = ""
        },
        enabled = editSourceImageIdState.value.isNotBlank() && editPromptState.value.isNotBlank(),
    ) {
        Text("Edit Selected Image")
    }

    // Offer a shortcut to pick the first image when no source image is chosen yet
    if (editSourceImageIdState.value.isBlank() && noteImagesState.value.isNotEmpty()) {
        Spacer(Modifier.height(6.dp))
        // Setting the ID makes the condition above false, so this button disappears on the next
        // recomposition.
        PressableTextButton(onClick = { editSourceImageIdState.value = noteImagesState.value.first().id }) {
            Text("Use First Image")
        }
    }
}
