package com.bravonor.biographer

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class AccountTest {
    @get:Rule(order = 0)
    val fresh = FreshApp()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startShowsLoginWithStatusAndGuide() {
        rule.onNodeWithText("Sign in or sign up to continue.").assertExists()
        rule.onNodeWithText("1. Record").assertExists()
        rule.onNodeWithText("Create Account").assertExists()
    }

    @Test
    fun createAccountLandsOnNotesAndTakenEmailIsRefused() {
        val email = rule.signUp()
        rule.signOutToForm()
        rule.onNodeWithText("Email").performTextInput(email)
        rule.onNodeWithText("Password").performTextInput("another-password")
        rule.onNodeWithText("Create Account").performClick()
        rule.waitForText("failed", substring = true)
        rule.onNodeWithText("Memories").assertDoesNotExist()
    }

    @Test
    fun signInWithPasswordAndWrongPasswordFails() {
        val email = rule.signUp(password = "right-password")
        rule.signOutToForm()
        rule.onNodeWithText("Email").performTextInput(email)
        rule.onNodeWithText("Password").performTextInput("wrong-password")
        rule.onNodeWithText("Sign In").performClick()
        rule.waitForText("failed", substring = true)
        rule.onNodeWithText("Memories").assertDoesNotExist()
    }
}
