/*
 * Connects the biometric prompt to the view model. Only a successful authentication starts a
 * biometric sign-in, because failure and error callbacks are not overridden.
 */
package com.bravonor.biographer.ui

import androidx.biometric.BiometricPrompt
import com.bravonor.biographer.viewmodel.MainViewModel

class BiometricPromptCallback(
    private val viewModel: MainViewModel,
) : BiometricPrompt.AuthenticationCallback() {
    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
        super.onAuthenticationSucceeded(result)
        viewModel.signInWithBiometrics()
    }
}
