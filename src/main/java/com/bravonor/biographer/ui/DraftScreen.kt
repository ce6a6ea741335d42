/*
 * Builds the draft tab as one lazy list: a header, active draft jobs, saved manuscripts grouped by
 * draft type, publishing orders and a bound-book order form, plus a reader dialog and an audiobook
 * dialog. Jobs, manuscripts and orders come from view model flows collected on the main thread,
 * and the active subsets derived from them feed both the list and two polling loops. Remembered
 * state links the dialogs: setting reading opens the reader, whose audiobook action sets
 * audiobookManuscriptId to open the order dialog, and that dialog needs a picked voice sample.
 */
package com.bravonor.biographer.ui

import android.net.Uri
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.bravonor.biographer.db.ManuscriptVersionEntity
import com.bravonor.biographer.network.RemoteJob
import com.bravonor.biographer.rememberAudioPicker
import com.bravonor.biographer.viewmodel.MainViewModel
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay

/**
 * Only queued or processing, in any letter case, count as active; any other status drops a job
 * from the active rows and from the polling key.
 */
private fun RemoteJob.isActive() =
    status.equals("queued", ignoreCase = true) || status.equals("processing", ignoreCase = true)

// Orders in any other status are still moving, so their status is polled.
private val finishedOrderStatuses = setOf("failed", "cancelled", "canceled", "rejected", "completed", "delivered", "shipped")

@Composable
internal fun DraftScreen(viewModel: MainViewModel, onPublish: (String) -> Unit) {
    // Kept as State objects rather than unwrapped with by, because the header item takes the State
    // itself.
    val statusState = viewModel.status.collectAsState(Dispatchers.Main)
    val isBusyState = viewModel.isBusy.collectAsState(Dispatchers.Main)
    val pipelineIdState = viewModel.activeFullDraftPipelineId.collectAsState(Dispatchers.Main)
    val jobs by viewModel.jobs.collectAsState(Dispatchers.Main)
    val manuscripts by viewModel.manuscripts.collectAsState(Dispatchers.Main)
    val orders by viewModel.publishingOrders.collectAsState(Dispatchers.Main)
    // Shared with the header; its trimmed value decides below whether a chapter job for that input
    // is already running.
    val chapterKeyState = remember { mutableStateOf("") }
    // The reader's book-view toggle is held at screen level so the choice survives closing and
    // reopening the reader.
    val bookView = remember { mutableStateOf(true) }
    // A non-null reading opens the reader dialog, and a non-null audiobookManuscriptId opens the
    // audiobook order dialog.
    var reading by remember { mutableStateOf<ManuscriptVersionEntity?>(null) }
    var audiobookManuscriptId by remember { mutableStateOf<String?>(null) }
    var voiceSample by remember { mutableStateOf<File?>(null) }
    val voiceSamplePicker = rememberAudioPicker { voiceSample = it }
    var shippingName by remember { mutableStateOf("") }
    var shippingCity by remember { mutableStateOf("") }
    var shippingCountry by remember { mutableStateOf("") }

    val activeJobs = jobs.filter { it.isActive() }
    val chapterKey = chapterKeyState.value.trim()
    val hasActiveJobs = activeJobs.isNotEmpty()
    // Statuses are lowercased before the lookup, so Shipped counts as finished, while Processing
    // or any status outside the set keeps the 15-second order poll running.
    val hasActiveOrders = orders.any { it.status.lowercase() !in finishedOrderStatuses }
    LaunchedEffect(Unit) { viewModel.loadJobsIfNeeded() }
    // While jobs are active, the queue is driven every few seconds so drafts keep coming in.
    LaunchedEffect(hasActiveJobs) {
        // The loop tests the value captured at launch, which cannot change inside it; it ends
        // because LaunchedEffect cancels this coroutine when hasActiveJobs changes. Delaying first
        // puts the first run five seconds after jobs become active.
        while (hasActiveJobs) {
            delay(5_000)
            viewModel.runMyDraftJobsSilently()
        }
    }
    // Same shape for orders: a run every 15 seconds while any order is unfinished.
    LaunchedEffect(hasActiveOrders) {
        while (hasActiveOrders) {
            delay(15_000)
            viewModel.pollLuluPublishingOrderStatusesSilently()
        }
    }
    // Passed straight to item() below as the header's content. latestFailedDraftJob is chosen from
    // all jobs, not only active ones: it is the failed job with the largest createdAt, or null
    // when none failed.
    val header = DraftScreenItem(
        statusState = statusState,
        isBusyState = isBusyState,
        activeDraftJobs = activeJobs,
        hasActiveOutlineDraftJob = activeJobs.any { it.jobType.equals("generate_outline", ignoreCase = true) },
        hasActiveFullDraftJob = activeJobs.any { it.jobType.equals("generate_full_draft", ignoreCase = true) },
        activeFullDraftPipelineIdState = pipelineIdState,
        chapterKeyState = chapterKeyState,
        hasActiveChapterDraftJobForInput = activeJobs.any {
            // Matches when the payload chapterKey is a String equal to the input after trimming,
            // ignoring case, so input " Ch 2 " matches "ch 2"; a missing or non-String key never
            // matches.
            it.jobType.equals("generate_chapter", ignoreCase = true) &&
                (it.payloadJson["chapterKey"] as? String)?.trim().equals(chapterKey, ignoreCase = true)
        },
        latestFailedDraftJob = jobs.filter { it.status.equals("failed", ignoreCase = true) }.maxByOrNull { it.createdAt },
        viewModel = viewModel,
    )
    // Remembered without keys because it only writes this screen's reading state, so every card
    // gets the same lambda on each recomposition.
    val onRead = remember { { version: ManuscriptVersionEntity -> reading = version } }
    val onDelete = remember(viewModel) { { manuscriptId: String -> viewModel.deleteDraft(manuscriptId) } }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item(content = header)
        if (hasActiveJobs) {
            item {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("Active jobs", fontWeight = FontWeight.SemiBold)
                    PressableOutlinedButton(onClick = { viewModel.runMyDraftJobsNow() }, enabled = !isBusyState.value) {
                        Text("Run jobs now")
                    }
                }
            }
            items(activeJobs, key = { it.id }) { job ->
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text("${job.jobType} \u2022 ${job.status}", modifier = Modifier.weight(1f))
                    PressableTextButton(onClick = { viewModel.cancelDraftJob(job.id) }) { Text("Cancel") }
                }
            }
        }
        if (manuscripts.isEmpty()) {
            item { EmptyState("No drafts yet. Generate an outline to begin.") }
        }
        // groupBy keeps first-appearance order, so sections follow the manuscripts flow; the
        // lowercased key merges Full and full into one section, titled Full by replaceFirstChar.
        manuscripts.groupBy { it.draftType.lowercase() }.forEach { (draftType, versions) ->
            item { DividerLabel(draftType.replaceFirstChar { it.titlecase() }) }
            items(versions, key = { it.id }) { version ->
                Card(modifier = Modifier.fillMaxWidth()) {
                    // showPublishAction is true only for the full section, which through the
                    // lowercased key also holds FULL drafts.
                    ManuscriptSectionContent(
                        showPublishAction = draftType == "full",
                        onDelete = onDelete,
                        version = version,
                        onRead = onRead,
                        onOpenPublish = onPublish,
                    ).run { Content() }
                }
            }
        }
        item {
            DividerLabel("Publishing orders")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                PressableOutlinedButton(onClick = { viewModel.refreshLuluPublishingOrderStatuses() }) { Text("Refresh orders") }
                PressableTextButton(onClick = { viewModel.clearFailedPublishingOrders() }) { Text("Clear failed") }
            }
            if (orders.isEmpty()) EmptyState("No publishing orders yet.")
        }
        items(orders, key = { it.id }) { order ->
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("${order.orderType} \u2022 ${order.status}", fontWeight = FontWeight.SemiBold)
                    // The provider line shows only when providerStatus is non-null, and the error
                    // line only when errorText is non-blank.
                    order.providerStatus?.let { Text("Provider: $it", style = MaterialTheme.typography.bodySmall) }
                    order.errorText?.takeIf { it.isNotBlank() }?.let {
                        Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
                    }
                    // Download is offered on any order whose type contains audio, in any letter
                    // case.
                    if (order.orderType.contains("audio", ignoreCase = true)) {
                        PressableOutlinedButton(onClick = { viewModel.downloadAudiobook(order.id) }) { Text("Download") }
                    }
                }
            }
        }
        // The shipping fields go to orderBoundBook exactly as typed, with no trimming here.
        item {
            DividerLabel("Quick bound book order")
            OutlinedTextField(shippingName, { shippingName = it }, Modifier.fillMaxWidth().bringIntoViewOnFocus(), label = { Text("Name") }, singleLine = true)
            OutlinedTextField(shippingCity, { shippingCity = it }, Modifier.fillMaxWidth().bringIntoViewOnFocus(), label = { Text("City") }, singleLine = true)
            OutlinedTextField(shippingCountry, { shippingCountry = it }, Modifier.fillMaxWidth().bringIntoViewOnFocus(), label = { Text("Country") }, singleLine = true)
            PressableButton(
                onClick = { viewModel.orderBoundBook(shippingName, shippingCity, shippingCountry) },
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                enabled = !isBusyState.value,
            ) { Text("Order book") }
        }
    }

    // usePlatformDefaultWidth = false lets the card fill the screen width instead of the
    // platform's default dialog width.
    reading?.let { manuscript ->
        val close = { reading = null }
        Dialog(onDismissRequest = close, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            Card(modifier = Modifier.fillMaxSize().padding(12.dp)) {
                // Blocks are parsed once per manuscript and reused on recomposition. The audiobook
                // callback clears any earlier voice sample before setting the id and leaves
                // reading set, so the order dialog opens above a reader that is still open.
                DraftReaderContent(
                    manuscript = manuscript,
                    isFullDraft = manuscript.draftType.equals("full", ignoreCase = true),
                    blocks = remember(manuscript) { parseDraftBlocks(manuscript.contentMarkdown) },
                    bookView = bookView,
                    onDismiss = close,
                    onOpenPublish = onPublish,
                    onCreateAudiobook = { manuscriptId ->
                        voiceSample = null
                        audiobookManuscriptId = manuscriptId
                    },
                ).run { invoke() }
            }
        }
    }
    // sample is copied into a local so the check and Uri.fromFile see one value; the confirm
    // button stays disabled until a sample exists, so fromFile always gets a file. Dismissing
    // clears only the id, and the old sample is cleared when the reader next starts an audiobook.
    audiobookManuscriptId?.let { manuscriptId ->
        val sample = voiceSample
        AlertDialog(
            onDismissRequest = { audiobookManuscriptId = null },
            title = { Text("Audiobook") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Pick a voice sample for the narration, then order the audiobook.")
                    PressableOutlinedButton(onClick = { voiceSamplePicker.launch("audio/*") }) {
                        Text(if (sample == null) "Choose voice sample" else "Voice sample chosen")
                    }
                }
            },
            confirmButton = {
                PressableButton(
                    onClick = {
                        viewModel.orderAudiobook(manuscriptId, Uri.fromFile(sample).toString())
                        audiobookManuscriptId = null
                    },
                    enabled = sample != null && !isBusyState.value,
                ) { Text("Order audiobook") }
            },
            dismissButton = {
                PressableTextButton(onClick = { audiobookManuscriptId = null }) { Text("Cancel") }
            },
        )
    }
}
