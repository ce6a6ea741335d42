/*
 * Tests the Settings screen and the saved sign-in state. store() makes a new AuthSessionStore for
 * the activity on each call, so assertions read what is persisted and nothing cached from earlier.
 * The tests cover biometric sign-in from saved credentials, sign-out, password change, story
 * language, and export followed by deleting local data. Each test checks the UI and the store, and
 * some also check the notes or manuscripts in Room.
 */
package com.bravonor.biographer

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.bravonor.biographer.data.AuthSessionStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBiometricPrompt

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class SettingsTest {
    @get:Rule(order = 0)
    val fresh = FreshApp()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private fun store() = AuthSessionStore(rule.activity)

    private fun typeMemory(text: String) {
        rule.onNodeWithText("Type a memory").performTextInput(text)
        rule.onNodeWithText("Save memory").performClick()
        // Saving is awaited with a long timeout so the note exists before the test moves to
        // another screen.
        rule.waitForText("Saved typed note", substring = true, timeoutMs = 30_000)
    }

    @Test
    fun quickSignInWithBiometricsFromSavedCredentials() {
        rule.signUp()
        rule.onNodeWithText("Settings").performClick()
        rule.onNodeWithText("Sign out").performClick()
        rule.waitForText("Sign In with Biometrics")
        rule.onNodeWithText("Sign In with Biometrics").performClick()
        // Waits until the biometric prompt has been shown before the shadow is asked to answer it.
        rule.waitForIdle()
        // Robolectric's framework prompt stand-in answers the prompt that androidx.biometric showed.
        rule.runOnIdle { ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully() }
        rule.waitForText("Signed in with biometrics")
        rule.onNodeWithText("Memories").assertExists()
        // A successful biometric sign-in stores a session again.
        assertTrue(store().load() != null)
    }

    @Test
    fun signOutReturnsToLoginAndKeepsSavedCredentials() {
        val email = rule.signUp()
        typeMemory("We moved to Hamburg in 1970.")
        rule.onNodeWithText("Settings").performClick()
        rule.onNodeWithText("Sign out").performClick()
        // Sign-out returns to the login screen with a status message, and the bottom navigation
        // with Settings is gone.
        rule.waitForText("Welcome to LifeStory")
        rule.waitForText("Signed out")
        rule.onNodeWithText("Settings").assertDoesNotExist()
        rule.onNodeWithText("Use Email and Password").performClick()
        rule.onNodeWithText("Quick Sign In").assertExists()
        // The session is cleared, yet the saved email is kept, so Quick Sign In is still offered.
        assertNull(store().load())
        assertEquals(email, store().loadSavedEmail())
        // Signing out also clears the local notes.
        assertTrue(runBlocking { rule.dao().observeNotes().first() }.isEmpty())
    }

    @Test
    fun changePasswordThenSignInWithIt() {
        val email = rule.signUp(password = "first-password")
        rule.onNodeWithText("Settings").performClick()
        val save = rule.onNodeWithText("Save Password")
        // Save is disabled until both fields hold equal passwords long enough to pass.
        save.assertIsNotEnabled()
        rule.onNodeWithText("New password").performTextInput("short12")
        rule.onNodeWithText("Confirm password").performTextInput("short12")
        // "short12" is 7 characters; the fields match, yet Save stays disabled.
        save.assertIsNotEnabled()
        rule.onNodeWithText("New password").performTextInput("8")
        rule.onNodeWithText("Confirm password").performTextInput("9")
        // Typing appends, so the fields now hold "short128" and "short129", which do not match.
        save.assertIsNotEnabled()
        rule.onNodeWithText("Confirm password").performTextClearance()
        rule.onNodeWithText("Confirm password").performTextInput("short128")
        // Both fields now hold the same 8 characters, so Save is enabled.
        save.assertIsEnabled()
        save.performClick()
        rule.waitForText("Password updated")
        // The new password also replaces the one saved for quick sign-in.
        assertEquals("short128", store().loadEmailPasswordCredentials()?.password)
        rule.signOutToForm()
        rule.onNodeWithText("Email").performTextInput(email)
        rule.onNodeWithText("Password").performTextInput("short128")
        rule.onNodeWithText("Sign In").performClick()
        rule.waitForText("Memories")
    }

    @Test
    fun germanStoryLanguageIsStoredAndUsedForDrafts() {
        rule.signUp()
        typeMemory("In 1965 I started school in Bremen.")
        rule.onNodeWithText("Settings").performClick()
        rule.onNodeWithText("German").performClick()
        rule.waitForText("Story language set to German")
        // The language choice is persisted in the session store as "german".
        assertEquals("german", store().loadLanguageMode())
        rule.onNodeWithText("Draft").performClick()
        rule.onNodeWithText("Generate outline").performClick()
        // The outline is generated with the chosen language; generation can be slow, so the
        // timeout is 60 s.
        rule.waitForText("Outline ready", timeoutMs = 60_000)
        val outline = runBlocking { rule.dao().observeManuscripts().first() }.single { it.draftType == "outline" }
        assertEquals("german", outline.languageMode)
        // The outline row records the language it was made with, and its heading is in German.
        assertTrue(outline.contentMarkdown, outline.contentMarkdown.startsWith("# Gliederung"))
    }

    @Test
    fun exportJsonThenDeleteLocalData() {
        rule.signUp()
        typeMemory("My first bicycle was red.")
        rule.onNodeWithText("Settings").performClick()
        rule.onNodeWithText("Export JSON").performClick()
        rule.waitForText("Export ready")
        // The export is shown on screen and includes the typed memory's text.
        rule.onNodeWithText("My first bicycle was red.", substring = true).assertExists()
        rule.onNodeWithText("Delete local data").performClick()
        rule.waitForText("Local data deleted")
        rule.onNodeWithText("My first bicycle was red.", substring = true).assertDoesNotExist()
        assertTrue(runBlocking { rule.dao().observeNotes().first() }.isEmpty())
        // Deleting local data clears the notes, the session and the saved email and password.
        assertNull(store().load())
        assertFalse(store().hasSavedEmailPasswordCredentials())
        rule.onNodeWithText("Back to Login").performClick()
        rule.waitForText("Welcome to LifeStory")
        rule.onNodeWithText("Create Account").assertExists()
        // With no saved credentials left, the login screen offers account creation and no
        // biometric sign-in.
        rule.onNodeWithText("Sign In with Biometrics").assertDoesNotExist()
    }
}
