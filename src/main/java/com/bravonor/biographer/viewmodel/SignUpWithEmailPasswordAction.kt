/*
 * Registers the account via the repository, then marks the model unlocked with saved biometric
 * credentials and records the trimmed email.
 */
package com.bravonor.biographer.viewmodel

internal class SignUpWithEmailPasswordAction(
    private val model: MainViewModel,
    private val email: String,
    private val password: String,
) {
    suspend fun execute() {
        // If this throws, none of the model state below is changed.
        model.repository.signUpWithEmailPassword(email, password)
        model._hasSavedBiometricCredentials.value = true
        model._isUnlocked.value = true
        model._accountEmail.value = email.trim()
        model._status.value = "Signed up: ${email.trim()}"
    }
}
