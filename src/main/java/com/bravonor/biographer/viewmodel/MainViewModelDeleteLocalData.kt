/*
 * Wipes repository local data, then resets the lock, biometric flag, account email and loaded
 * account state.
 */
package com.bravonor.biographer.viewmodel

internal suspend fun MainViewModel.deleteLocalDataBody() {
    repository.deleteAllLocalData()
    _isUnlocked.value = false
    _hasSavedBiometricCredentials.value = false
    _accountEmail.value = ""
    clearLoadedAccountData()
    _status.value = "Local data deleted"
}
