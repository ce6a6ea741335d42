/*
 * Signs in by email and password, then unlocks, flags biometric credentials as saved and shows the
 * trimmed email.
 */
package com.bravonor.biographer.viewmodel

internal suspend fun MainViewModel.signInWithCredentials(email: String, password: String) {
    repository.signInWithEmailPassword(email, password)
    _hasSavedBiometricCredentials.value = true
    _isUnlocked.value = true
    _accountEmail.value = email.trim()
    _status.value = "Signed in: ${email.trim()}"
}
