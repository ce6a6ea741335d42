package com.bravonor.biographer

import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.bravonor.biographer.db.BiographerDao
import com.bravonor.biographer.db.BiographerDatabase
import com.bravonor.biographer.network.AuthTokenHolder
import com.bravonor.biographer.stubs.BackendStandIn
import com.bravonor.biographer.viewmodel.MainViewModel
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource

typealias AppRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

private val accounts = AtomicInteger()

/**
 * Runs before the activity rule (order 0): the stand-in is started, and what outlives a test inside
 * Robolectric's sandbox (the token holder, the Room database, the view-model factory's Application)
 * is reset, so each test starts as a new install.
 */
class FreshApp : ExternalResource() {
    override fun before() {
        BackendStandIn.shared()
        val app = ApplicationProvider.getApplicationContext<LifeStoryApp>()
        AuthTokenHolder.accessToken = null
        thread { BiographerDatabase.get(app).clearAllTables() }.join()
        // The view-model factory keeps the first test's Application in a static field.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }
}

/** An email no other test has used, since the stand-in lives as long as the JVM. */
fun newEmail(): String = "person${System.nanoTime()}-${accounts.incrementAndGet()}@example.com"

/** Waits (in real time: the app works on other threads) until a node with [text] is shown. */
fun AppRule.waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 15_000) {
    waitUntil(timeoutMs) { onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty() }
}

/** Signs out from Settings and opens the email form of the login screen. */
fun AppRule.signOutToForm() {
    onNodeWithText("Settings").performClick()
    onNodeWithText("Sign out").performClick()
    waitForText("Use Email and Password")
    onNodeWithText("Use Email and Password").performClick()
}

/** Creates an account through the login form and waits for the Notes screen. */
fun AppRule.signUp(email: String = newEmail(), password: String = "secret-password"): String {
    onNodeWithText("Email").performTextInput(email)
    onNodeWithText("Password").performTextInput(password)
    onNodeWithText("Create Account").performClick()
    waitForText("Memories")
    return email
}

/**
 * The app's own Room database, as the running app holds it; read through the Application, since
 * reaching the activity from a test thread's wait would run a frame in the middle of it.
 */
fun AppRule.dao() = ApplicationProvider.getApplicationContext<LifeStoryApp>().container.repository.dao

/** The activity's view model; fetched before a wait, not inside one (see [dao]). */
fun AppRule.viewModel() = ViewModelProvider(activity)[MainViewModel::class.java]

/** Waits for the running job to end, so that its closing refresh cannot rewrite rows under the next step. */
fun AppRule.waitForJobs() {
    val model = viewModel()
    waitUntil(15_000) { !model.isBusy.value }
}

/** Waits until [read] gives a value that passes [check], and returns that same value. */
fun <T> AppRule.readWhen(read: () -> T, check: (T) -> Boolean): T {
    var value = read()
    waitUntil(15_000) { value = read(); check(value) }
    return value
}

/**
 * The [label] button in the card that also shows [cardText]. A list's nodes need not come in the
 * order of its rows once a refresh has rewritten them, so buttons are not picked by index.
 */
fun AppRule.buttonBeside(label: String, cardText: String) =
    onNode(hasText(label) and hasAnySibling(hasText(cardText, substring = true)))

/** Reads the app's Room tables off the main thread. */
internal fun <T> AppRule.room(read: suspend BiographerDao.() -> T): T {
    val dao = dao()
    var result: Result<T>? = null
    thread { result = runCatching { runBlocking { dao.read() } } }.join()
    return result!!.getOrThrow()
}

/** Types a memory on the Notes screen, saves it and waits until the app has synced it. */
fun AppRule.saveMemory(text: String) {
    onNodeWithText("Type a memory").performTextInput(text)
    onNodeWithText("Save memory").performClick()
    waitForText("Saved typed note", substring = true)
}
