/*
 * Signs out and locks, then rereads saved biometric credentials and email from the repository and
 * clears loaded account data.
 */
package com.bravonor.biographer.viewmodel

internal suspend fun MainViewModel.signOutUser() {
    repository.signOut()
    _isUnlocked.value = false
    _hasSavedBiometricCredentials.value = repository.hasSavedBiometricCredentials()
    _accountEmail.value = repository.getSavedEmail().orEmpty()
    clearLoadedAccountData()
    _status.value = "Signed out"
}
