/*
 * Runs the Draft screen end to end through MainActivity under Robolectric. The two AppRule
 * extensions are shared steps that other tests chain together: typeMemoryAndOpenDraft starts on
 * the Notes screen after sign-in, and generateFullDraft must follow it on the Draft screen. The
 * test signs up first, because enqueueElsewhere sends the access token that sign-in leaves in
 * AuthTokenHolder. It then checks job cancelling, then outline, chapter and full-draft generation
 * against the Room manuscript rows, then reading the full draft in both views, then deleting it.
 */
package com.bravonor.biographer

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.bravonor.biographer.network.AuthTokenHolder
import com.bravonor.biographer.stubs.BackendStandIn
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Types and saves a dated memory on Notes, then opens the Draft screen. */
internal fun AppRule.typeMemoryAndOpenDraft() {
    onNodeWithText("Type a memory").performTextInput("In 1975 I moved to Berlin with my sister Anna.")
    onNodeWithText("Save memory").performClick()
    // Waits for the save to finish before leaving Notes, so the memory exists before any draft is
    // generated from it.
    waitForText("Saved typed note", substring = true)
    onNodeWithText("Draft").performClick()
    waitForText("Draft studio")
}

/** From the Draft screen: generates a full draft through the job queue. */
internal fun AppRule.generateFullDraft() {
    onNodeWithText("Generate full draft").performClick()
    // Generation goes through the job queue, so this wait is long; the publish button's text is
    // also awaited because PublishTest clicks it right after this step.
    waitForText("Full draft ready", timeoutMs = 30_000)
    waitForText("Опубликовать")
}

/**
 * FreshApp has rule order 0, so it is the outer rule and is set up before the order 1 rule
 * launches MainActivity.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class DraftTest {
    @get:Rule(order = 0)
    val fresh = FreshApp()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /** Queues a job as another device of this user would, without running it. */
    private fun enqueueElsewhere(route: String, json: String) = thread {
        val connection = URL(BackendStandIn.shared().baseUrl + route).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Authorization", "Bearer ${AuthTokenHolder.accessToken}")
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use { it.write(json.toByteArray()) }
        check(connection.responseCode == 200)
    }.join()

    @Test
    fun outlineChapterFullDraftCancelReadAndDelete() {
        rule.signUp()
        // This chapter key differs from the one generated later, so the Room assertions can show
        // that the cancelled job left no manuscript row.
        enqueueElsewhere("generate_chapter", """{"chapterKey":"1980s"}""")
        rule.typeMemoryAndOpenDraft()
        rule.waitForText("generate_chapter \u2022 queued")
        rule.onNodeWithText("Cancel").performClick()
        rule.waitForText("Job cancelled")
        rule.onNodeWithText("Latest draft error: Cancelled by user").assertExists()
        // After the only queued job is cancelled, the button that runs pending jobs is no longer
        // offered.
        rule.onNodeWithText("Run jobs now").assertDoesNotExist()

        rule.onNodeWithText("Generate outline").performClick()
        rule.waitForText("Outline ready", timeoutMs = 30_000)
        rule.onNodeWithText("Open chapter key").performTextInput("1970s")
        rule.onNodeWithText("GENERATE CHAPTER").performClick()
        rule.waitForText("Chapter ready", timeoutMs = 30_000)
        rule.generateFullDraft()
        val versions = rule.room { observeManuscripts().first() }
        // There are three rows, newest first: full, chapter, outline. The cancelled job wrote
        // nothing, so index 1 is the chapter typed as "1970s", not the enqueued "1980s".
        assertEquals(listOf("full", "chapter", "outline"), versions.map { it.draftType })
        assertEquals("1970s", versions[1].chapterKey)

        // Newest first, so the first "read" button is the full draft's: book view pages by chapter.
        rule.onAllNodesWithText("Читать")[0].performClick()
        rule.waitForText("Page 1 of 2")
        rule.onNodeWithText("My Life Story").assertExists()
        rule.onNodeWithText("Next").performClick()
        rule.waitForText("Page 2 of 2")
        // Text view shows the whole manuscript at once, so the memory appears as a bullet with its
        // year in bold and the pager label is gone.
        rule.onNodeWithText("Text view").performClick()
        rule.onNodeWithText("My Life Story").assertExists()
        rule.onNodeWithText("\u2022 **1975** In 1975 I moved to Berlin with my sister Anna").assertExists()
        rule.onNodeWithText("Page 2 of 2").assertDoesNotExist()
        rule.onNodeWithText("Close").performClick()

        rule.onNodeWithText("Удалить версию").performScrollTo().performClick()
        // Deleting the full draft leaves the chapter and the outline, so the row count drops from
        // 3 to 2.
        rule.waitUntil(15_000) { rule.room { observeManuscripts().first() }.size == 2 }
        assertFalse(rule.room { observeManuscripts().first() }.any { it.draftType == "full" })
        rule.waitForText("Deleted draft", substring = true)
    }
}
