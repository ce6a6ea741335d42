/*
 * Renders the quick-login block of the sign-in list: a note, then a biometric sign-in button or a
 * fallback message, then a button that opens the email and password form. That last button sets
 * the shared showCredentials state to true. The caller owns that state and chooses which block to
 * show based on it.
 */
package com.bravonor.biographer.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class AuthBiometricItem(
    private val canUseBiometric: Boolean,
    private val launchBiometricPrompt: () -> Unit,
    private val showCredentials: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        EmptyState("Quick login is available because you signed in before on this device.")
        Spacer(Modifier.height(8.dp))
        // canUseBiometric is fixed when the item is constructed, so a change in availability needs
        // a new instance to show up here.
        if (canUseBiometric) {
            PressableButton(onClick = launchBiometricPrompt) { Text("Sign In with Biometrics") }
        } else {
            EmptyState("Biometric authentication is not available. Use email and password below.")
        }
        Spacer(Modifier.height(8.dp))
        PressableOutlinedButton(onClick = { showCredentials.value = true }) { Text("Use Email and Password") }
    }
}
