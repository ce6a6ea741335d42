/*
 * Tests the Notes screen: recording through RecordingService, typed memories, and the note detail
 * actions. Robolectric starts no services by itself, so tapForService takes each intent the app
 * started and delivers it to one ServiceController. "Start recording" must come first because it
 * creates that controller, and every later tap reuses it. record plays a full start, pause, resume
 * and stop cycle on the main looper's fake clock. Because the shadow recorder writes no audio, it
 * writes test bytes into the service's output file before Stop. Each test then checks the
 * resulting note and transcript rows in Room.
 */
package com.bravonor.biographer

import android.Manifest
import android.os.Looper
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.bravonor.biographer.service.RecordingService
import java.io.File
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class NotesTest {
    @get:Rule(order = 0)
    val fresh = FreshApp()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Created by the "Start recording" tap and reused by Pause, Resume and Stop, so it is only
     * valid inside one recording cycle.
     */
    private lateinit var service: ServiceController<RecordingService>

    private fun notes() = runBlocking { rule.dao().observeNotes().first() }

    private fun transcripts(noteId: String) = runBlocking { rule.dao().observeTranscripts(noteId).first() }

    /** Taps [button] and delivers the intent it started to the service, as the system would. */
    private fun tapForService(button: String, state: String) {
        rule.onNodeWithText(button).performClick()
        // nextStartedService returns the intent the button just started and removes it from the
        // queue.
        val intent = shadowOf(rule.activity.application).nextStartedService
        if (button == "Start recording") {
            // A new controller is built, created and given its first command with startId 1; later
            // commands are delivered to the same instance with startId 2.
            service = Robolectric.buildService(RecordingService::class.java, intent).create().startCommand(0, 1)
        } else {
            service.withIntent(intent).startCommand(0, 2)
        }
        // Runs the main looper's pending tasks so the service can post its new state before the UI
        // is checked.
        shadowOf(Looper.getMainLooper()).idle()
        rule.waitForText("Recording: $state")
    }

    /**
     * Moves the main looper's fake clock forward, running anything the service scheduled in that
     * time.
     */
    private fun passTime(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /** Records 3 s, pauses 10 s, records 2 s more and stops; Robolectric's recorder writes no audio, so [audio] is. */
    private fun record(audio: ByteArray, whilePaused: () -> Unit = {}) {
        // Both permissions are granted up front, so the Start tap sends the service intent at once
        // and opens no permission request.
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        tapForService("Start recording", "recording")
        passTime(3)
        tapForService("Pause", "paused")
        whilePaused()
        passTime(10)
        tapForService("Resume", "recording")
        passTime(2)
        // The private outputFile field is read by reflection while the service is still recording,
        // and the bytes are written before Stop so they exist when the service finishes the note.
        val output = RecordingService::class.java.getDeclaredField("outputFile").apply { isAccessible = true }
        (output.get(service.get()) as File).writeBytes(audio)
        tapForService("Stop", "finished")
        rule.waitForText("Saved note", substring = true)
    }

    @Test
    fun recordPauseResumeStopMakesANoteAndTypedSaveWaits() {
        rule.signUp()
        // The block runs while recording is paused; typed saves are refused then, and the typed
        // text is kept.
        record(ByteArray(2048) { 7 }) {
            rule.onNodeWithText("Type a memory").performTextInput("Typed while recording.")
            rule.onNodeWithText("Save memory").performClick()
            rule.waitForText("Stop recording before saving a typed memory.")
        }
        val note = notes().single()
        assertNotNull(note.cloudAudioUrl)
        // 3 s recording plus 2 s recording gives 5 s; the 10 s pause is not counted, so the
        // duration falls between 5,000 and 5,999 ms and is shown as "5 s".
        assertTrue(note.durationMs in 5_000L until 6_000L)
        rule.onNodeWithText(note.recordedAt).assertExists()
        rule.onNodeWithText("${note.status} · 5 s").assertExists()
        // The memory typed while recording goes with the recording as its on-device transcript.
        assertEquals("Typed while recording.", transcripts(note.id).single().cleanedTranscript)
    }

    @Test
    fun startRecordingAsksForTheMicrophoneAndADeniedNotificationOnlyHidesIt() {
        rule.signUp()
        rule.onNodeWithText("Start recording").performClick()
        val request = shadowOf(rule.activity).lastRequestedPermission
        // One request asks for both permissions, and no service starts until the result arrives.
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
        assertNull(shadowOf(rule.activity.application).peekNextStartedService())
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // 0 and -1 are PERMISSION_GRANTED and PERMISSION_DENIED: the microphone is allowed and
        // notifications are refused, yet recording still starts.
        rule.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(0, -1))
        rule.waitForText("Recording: recording")
        assertEquals(RecordingService.ACTION_START, shadowOf(rule.activity.application).nextStartedService.action)
    }

    @Test
    fun typedMemoryBecomesANoteWithItsTranscriptAndBlankIsRefused() {
        rule.signUp()
        rule.onNodeWithText("Type a memory").performTextInput("   ")
        // A memory of only spaces leaves Save disabled.
        rule.onNodeWithText("Save memory").assertIsNotEnabled()
        rule.onNodeWithText("Type a memory").performTextReplacement("  We sailed to Crete in 1988.  ")
        rule.onNodeWithText("Save memory").performClick()
        rule.waitForText("Saved typed note", substring = true)
        val note = notes().single()
        rule.onNodeWithText(note.recordedAt).assertExists()
        // The stored transcript is trimmed of the surrounding spaces, and the list does not show
        // the memory's text.
        assertEquals("We sailed to Crete in 1988.", transcripts(note.id).single().cleanedTranscript)
        rule.onNodeWithText("We sailed to Crete in 1988.", substring = true).assertDoesNotExist()
    }

    @Test
    fun openNoteEditTranscriptRerunCloudAndDelete() {
        rule.signUp()
        // A 512-byte payload gives the service an audio file to upload for this note.
        record(ByteArray(512) { 1 })
        val note = notes().single()
        rule.onNodeWithText(note.recordedAt).performClick()
        rule.waitForText("Audio received", substring = true)
        rule.onNodeWithText("Edit transcript").performClick()
        rule.onNodeWithText("Transcript").performTextReplacement("My first bicycle was red.")
        rule.onNodeWithText("Save transcript").performClick()
        // Edits are saved in the background, so the test polls Room until the cleaned transcript
        // holds the new text.
        rule.waitUntil(15_000) { transcripts(note.id).single().cleanedTranscript == "My first bicycle was red." }
        rule.waitForText("My first bicycle was red.")
        // Pending jobs from the edit must finish before the cloud run, so the next transcript
        // count starts from one.
        rule.waitForJobs()

        rule.onNodeWithText("Transcribe In Cloud").performClick()
        // A cloud run adds a second transcript row rather than replacing the first.
        rule.waitUntil(15_000) { transcripts(note.id).size == 2 }
        rule.waitForJobs()
        // Exactly one row is marked latest, and it came from the cloud engine; the edited text
        // stays on screen next to it.
        val latest = transcripts(note.id).single { it.isLatest }
        assertEquals("cloud", latest.engine)
        rule.waitForText(latest.cleanedTranscript)
        rule.onNodeWithText("My first bicycle was red.").assertExists()

        rule.onNodeWithText("Delete Recording").performClick()
        // Deleting asks for confirmation first; after it, the app returns to the Memories list and
        // the Room table is empty.
        rule.onNodeWithText("Delete this note?").assertExists()
        rule.onNodeWithText("Delete note").performClick()
        rule.waitForText("Deleted note ${note.id}")
        rule.onNodeWithText("Memories").assertExists()
        assertTrue(notes().isEmpty())
        rule.onNodeWithText("No notes yet. Record or type your first memory.").assertExists()
    }
}
