/*
 * Builds the draft studio section as a lazy-list item: a header and status banner, buttons that
 * ask the view model for an outline or a full draft, a chapter-key field with its own generate
 * button, and notes on background jobs and the latest failure. Each button is disabled while the
 * screen is busy or while a matching job is already active, so the caller must supply those flags.
 * The chapter key lives in caller-owned state, so typed text outlives recomposition of this item.
 */
package com.bravonor.biographer.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bravonor.biographer.network.RemoteJob
import com.bravonor.biographer.viewmodel.MainViewModel

/**
 * Returns a lambda instead of drawing directly, so State values are read when the item composes,
 * while the plain Boolean, list and job parameters are fixed when the lambda is created.
 */
@Composable
internal fun DraftScreenItem(
    statusState: State<String>,
    isBusyState: State<Boolean>,
    activeDraftJobs: List<RemoteJob>,
    hasActiveOutlineDraftJob: Boolean,
    hasActiveFullDraftJob: Boolean,
    activeFullDraftPipelineIdState: State<String?>,
    chapterKeyState: MutableState<String>,
    hasActiveChapterDraftJobForInput: Boolean,
    latestFailedDraftJob: RemoteJob?,
    viewModel: MainViewModel,
): @Composable LazyItemScope.() -> Unit = {
    ScreenHeader(
        title = "Draft studio",
        subtitle = "Generate outline, chapter drafts, or a full manuscript."
    )
    StatusBanner(statusState.value)
    Spacer(modifier = Modifier.height(8.dp))

    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The outline and full-draft buttons share the busy flag but check separate active-job
        // flags, so one kind can run while the other starts.
        PressableButton(
            onClick = { viewModel.generateOutline() },
            enabled = !isBusyState.value && !hasActiveOutlineDraftJob,
            modifier = Modifier.weight(1f)
        ) { Text("Generate outline") }
        PressableButton(
            onClick = { viewModel.generateFullDraft() },
            enabled = !isBusyState.value && !hasActiveFullDraftJob,
            modifier = Modifier.weight(1f)
        ) { Text("Generate full draft") }
    }

    Spacer(modifier = Modifier.height(8.dp))
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Delegating to the caller's MutableState makes each edit write straight back to that
        // shared state.
        var chapterKey by chapterKeyState
        OutlinedTextField(
            value = chapterKey,
            onValueChange = { chapterKey = it },
            singleLine = true,
            label = { Text("Open chapter key") },
            modifier = Modifier.fillMaxWidth()
        )
        // Enabled only when the key holds a non-whitespace character, so "  " keeps it disabled;
        // the key is passed as typed, not trimmed.
        PressableButton(
            onClick = { viewModel.generateChapter(chapterKeyState.value) },
            enabled = !isBusyState.value && chapterKey.trim().isNotBlank() && !hasActiveChapterDraftJobForInput,
            modifier = Modifier.fillMaxWidth()
        ) { Text("GENERATE CHAPTER") }
    }

    if (activeDraftJobs.isNotEmpty()) {
        Spacer(modifier = Modifier.height(8.dp))
        // Only the last eight characters of the pipeline id are shown, for example "abc-123456789"
        // becomes " • pipeline 23456789"; a null or blank id gives an empty suffix.
        val pipelineText = activeFullDraftPipelineIdState.value
            ?.takeIf { it.isNotBlank() }
            ?.let { " • pipeline ${it.takeLast(8)}" }
            .orEmpty()
        Text(
            text = "Draft jobs are processing in the background$pipelineText.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
    latestFailedDraftJob?.errorText?.takeIf { it.isNotBlank() }?.let { errorText ->
        Text(
            text = "Latest draft error: $errorText",
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
