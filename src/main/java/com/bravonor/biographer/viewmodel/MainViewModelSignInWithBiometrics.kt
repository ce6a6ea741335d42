package com.bravonor.biographer.viewmodel

internal suspend fun MainViewModel.loginWithBiometrics() {
    // Fails fast before any sign-in attempt.
    if (!repository.hasSavedBiometricCredentials()) {
        throw IllegalStateException("No saved email/password credentials for biometric login.")
    }
    repository.signInWithSavedEmailPassword()
    _isUnlocked.value = true
    // Without a saved email, keep the current one; a blank current value becomes "unknown".
    _accountEmail.value = repository.getSavedEmail() ?: _accountEmail.value.ifBlank { "unknown" }
    // Refreshing the email from the backend is best effort; failures keep the saved value.
    runCatching { repository.getCurrentUserEmail() }
        .onSuccess { email ->
            if (!email.isNullOrBlank()) {
                _accountEmail.value = email
            }
        }
    _status.value = "Signed in with biometrics"
}
