package com.bravonor.biographer

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.bravonor.biographer.stubs.BackendStandIn
import com.bravonor.biographer.stubs.StandInUser
import java.io.File
import java.util.Base64
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Bytes decoded once from this Base64 text and uploaded as a front cover file with a .png suffix.
 */
private val PNG = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==")

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class PublishTest {
    @get:Rule(order = 0)
    val fresh = FreshApp()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    // Returns the sign-up email so a caller can find this user's records on the backend.
    private fun openPublish(): String {
        val email = rule.signUp()
        rule.typeMemoryAndOpenDraft()
        rule.generateFullDraft()
        rule.onNodeWithText("Опубликовать").performScrollTo().performClick()
        // The product line appears once the publish form has loaded.
        rule.waitForText("Lulu product: paperback_6x9_bw")
        return email
    }

    /** Answers the GetContent picker the app has just started with a small file. */
    private fun answerPicker(bytes: ByteArray, suffix: String) {
        // createTempFile gives each call its own file name in the cache dir, so repeated picks do
        // not overwrite each other.
        val file = File.createTempFile("picked", suffix, rule.activity.cacheDir).apply { writeBytes(bytes) }
        val shadow = shadowOf(rule.activity)
        // nextStartedActivityForResult takes the picker request the app just started; the reply
        // carries the file's Uri with RESULT_OK.
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    private fun fillShipping(countryCode: String) {
        listOf(
            "Recipient" to "Anna Berg", "Street address" to "1 Main St", "City" to "Springfield",
            "Postcode" to "12345", "Country code" to countryCode, "Phone" to "555-0100",
        ).forEach { (label, value) -> rule.onNodeWithText(label).performScrollTo().performTextInput(value) }
    }

    @Test
    fun formatsCoversQuoteAndOrderWithCoverDesign() {
        openPublish()
        rule.onNodeWithText("Refresh formats").performClick()
        rule.waitForText("Status: Print options updated")

        rule.onNodeWithText("Upload front").performScrollTo().performClick()
        answerPicker(PNG, ".png")
        rule.waitForText("Status: Cover asset uploaded")
        rule.onNodeWithText("Front cover prompt").performScrollTo().performTextInput("A lighthouse at dusk")
        rule.onNodeWithText("Generate front").performClick()
        rule.waitForText("Status: Cover asset generated")
        // An upload and a generation give two cover assets, each with its own Delete button.
        assertEquals(2, rule.onAllNodesWithText("Delete").fetchSemanticsNodes().size)
        rule.onAllNodesWithText("Delete")[1].performScrollTo().performClick()
        rule.waitForText("Status: Cover asset deleted")
        rule.onNodeWithText("Refresh covers").performScrollTo().performClick()
        // Refreshing reloads the cover list from the backend; one asset, and one Delete button,
        // remains.
        rule.waitUntil(15_000) { rule.onAllNodesWithText("Delete").fetchSemanticsNodes().size == 1 }
        rule.onNodeWithText("Use as front").performScrollTo().performClick()
        rule.onNodeWithText("Front (selected)").assertExists()
        // single() also checks that the view model now holds exactly one cover asset.
        val frontId = rule.viewModel().coverAssets.value.single().id

        fillShipping("us")
        rule.onNodeWithText("Get quote").performScrollTo().performClick()
        rule.waitForText("Lulu quote total", substring = true)
        rule.onNodeWithText("Place order").performClick()
        rule.waitForText("Status: Print order submitted")
        val order = rule.room { observePublishingOrders().first() }.single()
        assertEquals("print_book", order.orderType)
        // The order's format JSON must carry the chosen front cover's id, so the cover choice
        // travels with the print order.
        assertTrue(order.formatJson, order.formatJson.contains("\"front_cover_asset_id\":\"$frontId\""))
    }

    @Test
    fun quoteFormNamesWhatIsMissing() {
        openPublish()
        val all = "recipient name, street address, city, postcode, country code, phone"
        // With all six shipping fields empty, the form lists them in this order before anything is
        // sent.
        rule.onNodeWithText("Missing: $all").assertExists()
        rule.onNodeWithText("Get quote").performScrollTo().performClick()
        // The button stays clickable; pressing it reports what is missing instead of sending a
        // request.
        rule.waitForText("Quote not sent. Missing: $all")

        // A country code of " U " still counts as missing, while the five other fields are
        // accepted.
        fillShipping(" U ")
        rule.onNodeWithText("Missing: country code").assertExists()
        rule.onNodeWithText("Place order").performScrollTo().performClick()
        rule.waitForText("Order not sent. Missing: country code")
        // Replacing the field with a two-letter code clears the last missing field, so a quote can
        // be sent.
        rule.onNodeWithText("Country code").performScrollTo().performTextReplacement("de")
        rule.onNodeWithText("Missing: country code").assertDoesNotExist()
        rule.onNodeWithText("Get quote").performScrollTo().performClick()
        rule.waitForText("Lulu quote total", substring = true)
        rule.onNodeWithText("not sent", substring = true).assertDoesNotExist()
        // A quote holds for one shipping level and quantity: changing either takes it away.
        rule.onNodeWithText("GROUND").performScrollTo().performClick()
        rule.onNodeWithText("Lulu quote total", substring = true).assertDoesNotExist()
        rule.onNodeWithText("Get quote").performScrollTo().performClick()
        rule.waitForText("Lulu quote total", substring = true)
        rule.onNodeWithText("Qty").performScrollTo().performTextInput("2")
        rule.onNodeWithText("Lulu quote total", substring = true).assertDoesNotExist()
        // Nor does a quote outlive the form: the screen opened again starts without one.
        rule.onNodeWithText("Get quote").performScrollTo().performClick()
        rule.waitForText("Lulu quote total", substring = true)
        // Going back and opening the publish form again must discard the quote without placing an
        // order.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithText("Опубликовать").performScrollTo().performClick()
        rule.waitForText("Lulu product: paperback_6x9_bw")
        rule.onNodeWithText("Lulu quote total", substring = true).assertDoesNotExist()
        assertTrue(rule.room { observePublishingOrders().first() }.isEmpty())
    }

    @Test
    fun audiobookOrderDownloadAndOrdersRefreshedAndCleared() {
        val email = rule.signUp()
        rule.typeMemoryAndOpenDraft()
        rule.generateFullDraft()
        // These fields belong to the Draft screen's own order form, not the publish form filled by
        // fillShipping.
        rule.onNodeWithText("Name").performScrollTo().performTextInput("Anna Berg")
        rule.onNodeWithText("City").performScrollTo().performTextInput("Berlin")
        rule.onNodeWithText("Country").performScrollTo().performTextInput("DE")
        rule.onNodeWithText("Order book").performScrollTo().performClick()
        rule.waitForText("print_book \u2022 submitted")

        rule.onAllNodesWithText("Читать")[0].performScrollTo().performClick()
        rule.onNodeWithText("Create audiobook").performClick()
        rule.onNodeWithText("Choose voice sample").performClick()
        answerPicker("voice".toByteArray(), ".m4a")
        rule.waitForText("Voice sample chosen")
        rule.onNodeWithText("Order audiobook").performClick()
        rule.onNodeWithText("Close").performClick()
        // The audiobook order is stored after the reader closes and starts in the queued state.
        rule.waitForText("audiobook \u2022 queued")

        // The print service turns the book order down.
        val server = BackendStandIn.shared()
        val users = BackendStandIn::class.java.getDeclaredField("users").apply { isAccessible = true }.get(server) as Map<*, *>
        // The map is changed while holding the server's monitor, and only the print order is
        // marked as failed with an error text.
        synchronized(server) {
            val user = users.values.filterIsInstance<StandInUser>().single { it.email == email }
            user.orders.values.filter { it["order_type"] == "print_book" }.forEach { it["status"] = "failed"; it["error_text"] = "Cover rejected" }
        }
        // Each refresh moves the audiobook one step: queued, processing, ready.
        rule.onNodeWithText("Refresh orders").performScrollTo().performClick()
        rule.waitForText("Print order statuses refreshed")
        rule.onNodeWithText("Refresh orders").performScrollTo().performClick()
        rule.waitForText("audiobook \u2022 ready")
        rule.onNodeWithText("Cover rejected").assertExists()
        rule.onNodeWithText("Clear failed").performScrollTo().performClick()
        // Clearing failed orders removes the print order's row, leaving only the audiobook order
        // in Room and on screen.
        rule.waitUntil(15_000) { rule.room { observePublishingOrders().first() }.map { it.orderType } == listOf("audiobook") }
        rule.waitUntil(5_000) { rule.onAllNodesWithText("print_book", substring = true).fetchSemanticsNodes().isEmpty() }

        rule.onNodeWithText("Download").performScrollTo().performClick()
        rule.waitForText("Opening free TAR.GZ audiobook download")
        val view = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertTrue(view.dataString!!.startsWith(server.baseUrl + "files/"))
    }
}
