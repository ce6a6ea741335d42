/*
 * Tests the screen for a single note: its image list and its follow-up questions. openNewNote
 * signs up and saves one typed memory, then opens that note from the list, so every test starts
 * with exactly one note. images reads the current Room rows once. imagesWhen hands that read and a
 * predicate to readWhen, and callers use what it returns as the image list that met the predicate.
 * The assertions compare the on-screen state with those rows after each action.
 */
package com.bravonor.biographer

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.bravonor.biographer.db.NoteImageEntity
import java.io.File
import java.util.Base64
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class NoteDetailTest {
    @get:Rule(order = 0)
    val fresh = FreshApp()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /** Saves a typed memory and opens its note; returns the note id. */
    private fun openNewNote(text: String): String {
        rule.signUp()
        rule.saveMemory(text)
        // single() throws unless exactly one note exists, which fails the test if the save did not
        // happen or happened twice.
        val note = runBlocking { rule.dao().observeNotes().first() }.single()
        // Notes are listed by their recordedAt text, so clicking that text opens this note's
        // detail.
        rule.onNodeWithText(note.recordedAt).performClick()
        rule.waitForText("Back to notes")
        return note.id
    }

    private fun images(noteId: String) = runBlocking { rule.dao().observeNoteImages(noteId).first() }

    /**
     * A predicate can also check the UI, as the caption and delete steps do, so the wait ends only
     * when the rows and the screen agree.
     */
    private fun imagesWhen(noteId: String, check: (List<NoteImageEntity>) -> Boolean) = rule.readWhen({ images(noteId) }, check)

    @Test
    fun photosUploadGenerateEditCaptionRecaptionDelete() {
        val noteId = openNewNote("I grew up in Lisbon with my brother Paulo.")
        // The file lives in the activity's cache dir and is handed to the app as a file Uri, as a
        // GET_CONTENT picker would return it.
        val png = File(rule.activity.cacheDir, "pick.png").apply {
            writeBytes(Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="))
        }
        rule.onNodeWithText("Upload Image").performClick()
        // The app must have started the picker for a result; its request is answered with
        // RESULT_OK and the file's Uri.
        val picker = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        shadowOf(rule.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        val uploaded = imagesWhen(noteId) { it.size == 1 }.single()
        assertEquals("uploaded", uploaded.kind)

        rule.onNodeWithText("Generate Prompt").performTextInput("A tram climbing a hill")
        rule.onNodeWithText("Generate New Image").performClick()
        rule.waitForText("Image: A tram climbing a hill")
        rule.onNodeWithText("Use First Image").performClick()
        rule.onNodeWithText("Edit Instruction").performTextInput("Make it sepia")
        rule.onNodeWithText("Edit Selected Image").performClick()
        // Three rows now: uploaded, generated and edited. "Use First Image" selected the upload,
        // so the edited image records the upload's id as its origin.
        val edited = imagesWhen(noteId) { it.size == 3 }.single { it.kind == "edited" }
        assertEquals(uploaded.id, edited.originImageId)
        rule.waitForText("Edited image: Make it sepia")

        // Waits until all three image cards show their caption controls before one of them is
        // edited.
        imagesWhen(noteId) { it.size == 3 && rule.onAllNodesWithText("Save caption").fetchSemanticsNodes().size == 3 }
        rule.onNodeWithText("Image: A tram climbing a hill").performTextReplacement("Our old tram")
        // buttonBeside chooses the button in the generated image's row, whose label starts with
        // "generated · ".
        rule.buttonBeside("Save caption", "generated · ").performClick()
        imagesWhen(noteId) { list -> list.any { it.captionText == "Our old tram" } }
        // Recaption replaces the saved "Our old tram" with a fresh caption, which matches the
        // first generated text.
        rule.buttonBeside("Recaption", "generated · ").performClick()
        imagesWhen(noteId) { list -> list.any { it.captionText == "Image: A tram climbing a hill" } }
        rule.waitForText("Image: A tram climbing a hill")

        imagesWhen(noteId) { it.size == 3 && rule.onAllNodesWithText("Delete image").fetchSemanticsNodes().size == 3 }
        rule.buttonBeside("Delete image", "edited · ").performClick()
        rule.onNodeWithText("Delete this image?").assertExists()
        // Matching is exact, so only the dialog's confirm button counts as "Delete" and the three
        // "Delete image" buttons do not.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Delete").fetchSemanticsNodes().size == 1 }
        rule.onNodeWithText("Delete").performClick()
        // The delete removes the row first and renumbers the images left after it.
        val left = imagesWhen(noteId) { list -> list.map { it.sortOrder } == listOf(0, 1) }
        assertEquals(setOf("uploaded", "generated"), left.map { it.kind }.toSet())
    }

    @Test
    fun answeringAFollowUpDatesItsEvent() {
        val noteId = openNewNote("We moved to a farm near Porto.")
        // Saving the memory brings a follow-up question about when it happened.
        rule.waitForText("When did this happen", substring = true)
        rule.onNodeWithText("Your answer").performTextInput("It was 1979.")
        rule.onNodeWithText("Send answer").performClick()
        rule.waitForText("Answer: It was 1979.")
        val followup = runBlocking { rule.dao().observeFollowups(noteId).first() }.single()
        assertEquals("answered", followup.status)
        // The answered year becomes the start date of the only timeline event; the job runs in the
        // background, so the test polls for it.
        rule.waitUntil(15_000) { runBlocking { rule.dao().observeTimelineEvents().first() }.singleOrNull()?.startDate == "1979" }
    }
}
