package com.bravonor.biographer

import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.viewModelScope
import com.bravonor.biographer.db.ManuscriptVersionEntity
import com.bravonor.biographer.network.RemoteJob
import com.bravonor.biographer.ui.DraftBlock
import com.bravonor.biographer.ui.parseDraftBlocks
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class DraftRulesTest {
    @get:Rule(order = 0)
    val fresh = FreshApp()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private val viewModel get() = rule.viewModel()

    private fun job(id: String, type: String, status: String, key: String? = null, pipeline: String? = null) = RemoteJob(
        id = id, jobType = type, status = status, createdAt = "2024-05-01T10:00:0${id.last()}.000Z", updatedAt = "",
        payloadJson = listOfNotNull(key?.let { "chapterKey" to it }, pipeline?.let { "pipelineId" to it }).toMap(),
    )

    @Test
    fun failedJobsAndTimeoutEndTheQueueWait() {
        rule.signUp()
        rule.onNodeWithText("Draft").performClick()
        val noMemories = "No memories yet: record or type one first"
        rule.onNodeWithText("Generate full draft").performClick()
        rule.waitForText("Full draft failed: $noMemories", timeoutMs = 30_000)
        rule.onNodeWithText("Latest draft error: $noMemories").assertExists()
        rule.onNodeWithText("Open chapter key").performTextInput("1970s")
        rule.onNodeWithText("GENERATE CHAPTER").performClick()
        rule.waitForText("Chapter failed: $noMemories", timeoutMs = 30_000)
        // Nothing queued and nothing arriving: the wait ends after its rounds with the timeout text.
        viewModel.driveDraftQueueUntil({ false }, { null }, "Done", "Still processing", maxRounds = 2)
        rule.waitForText("Still processing")
    }

    @Test
    fun cancelScopesFailureLookupAndNewVersionCheck() {
        val model = viewModel
        model._jobs.value = listOf(
            job("o1", "generate_outline", "queued"), job("o2", "generate_outline", "processing"),
            job("o3", "generate_outline", "completed"), job("c4", "generate_chapter", "queued", "1970s"),
            job("c5", "generate_chapter", "processing", " 1970s "), job("c6", "generate_chapter", "queued", "1980s"),
            job("f7", "generate_full_draft", "queued", pipeline = "p1"),
            job("f8", "generate_full_draft", "processing", pipeline = "p1"),
            job("f9", "generate_full_draft", "queued", pipeline = "p2"),
        )
        listOf("o1", "c4", "f7", "missing").forEach(model::markCancelledDraftJobs)
        assertEquals(listOf("f9", "f8", "f7", "c6", "c5", "c4", "o3", "o2", "o1"), model.jobs.value.map { it.id })
        assertEquals(
            listOf("queued", "failed", "failed", "queued", "failed", "failed", "completed", "failed", "failed"),
            model.jobs.value.map { it.status },
        )
        assertEquals("Cancelled by user", model.failedDraftJobError("generate_chapter", " 1970S"))
        assertNull(model.failedDraftJobError("generate_chapter", "1980s"))

        rule.room {
            listOf("outline" to null, "chapter" to "1970s", "full" to null).forEachIndexed { hour, (type, key) ->
                upsertManuscript(
                    ManuscriptVersionEntity("ms$hour", "u", type, key, "english", "warm", "# $type", "[]", "2024-05-01T1$hour:00:00.000Z"),
                )
            }
        }
        val collector = model.viewModelScope.launch { model.manuscripts.collect {} }
        rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); model.manuscripts.value.size == 3 }
        assertTrue(model.hasNewDraftVersion("outline", null))
        assertFalse(model.hasNewDraftVersion("outline", "2024-05-01T10:00:00.000Z"))
        assertTrue(model.hasNewDraftVersion("OUTLINE", "2024-05-01T09:59:59.999Z"))
        assertTrue(model.hasNewDraftVersion("chapter", "2024-05-01T10:30:00.000Z", "1970S"))
        assertFalse(model.hasNewDraftVersion("chapter", "2024-05-01T10:30:00.000Z", "1980s"))
        assertFalse(model.hasNewDraftVersion("full", "2024-05-01T12:00:00.000Z"))
        collector.cancel()
    }
}

class DraftReaderTest {
    @Test
    fun markdownBecomesHeadingsParagraphsBulletsAndImages() {
        val markdown = """
            # My Life Story
            In 1975 I moved
              to Berlin.

            ## 1970s
            - **1975** Berlin
            * Anna
            + Sister
            ![The old house](https://example.com/house.png)
            #Not a heading
            ####### seven
            text ![inline](x.png)
        """.trimIndent()
        assertEquals(
            listOf(
                DraftBlock.Heading(1, "My Life Story"), DraftBlock.Paragraph("In 1975 I moved to Berlin."),
                DraftBlock.Heading(2, "1970s"), DraftBlock.Bullet("**1975** Berlin"), DraftBlock.Bullet("Anna"),
                DraftBlock.Bullet("Sister"), DraftBlock.Image("The old house", "https://example.com/house.png"),
                DraftBlock.Paragraph("#Not a heading ####### seven text ![inline](x.png)"),
            ),
            parseDraftBlocks(markdown),
        )
    }
}
