/*
 * Changes the account password through the API and, only after that call returns, saves the same
 * trimmed value in the session store.
 */
package com.bravonor.biographer.data

import com.bravonor.biographer.network.UpdatePasswordRequest

internal class PasswordUpdater(
    private val newPassword: String,
    private val repository: BiographerRepository,
) {
    suspend fun update() {
        val normalizedPassword = newPassword.trim()
        // Length is counted after trimming, so "  abc1234 " (7 characters once trimmed) is
        // rejected.
        if (normalizedPassword.length < 8) {
            throw IllegalArgumentException("Password must be at least 8 characters.")
        }
        repository.api.updatePassword(
            UpdatePasswordRequest(newPassword = normalizedPassword),
        )
        repository.authSessionStore.updateSavedPassword(normalizedPassword)
    }
}
