package com.bravonor.biographer.viewmodel

internal suspend fun MainViewModel.signOutUser() {
  repository.signOut()
  _isUnlocked.value = false
  // Re-read after sign-out, since saved credentials may outlast the session.
  _hasSavedBiometricCredentials.value = repository.hasSavedBiometricCredentials()
  _accountEmail.value = repository.getSavedEmail().orEmpty()
  // What was loaded for the account goes with its local data.
  _exportPreview.value = ""
  _jobs.value = emptyList()
  _coverAssets.value = emptyList()
  _status.value = "Signed out"
}
