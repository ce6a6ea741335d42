/*
 * Logs in with saved credentials, trimming the email but sending the password exactly as saved;
 * PasswordUpdater saves a password only after trimming it.
 */
package com.bravonor.biographer.data

import com.bravonor.biographer.network.AuthEmailPasswordRequest
import com.bravonor.biographer.network.AuthSessionResponse
import com.bravonor.biographer.network.BiographerApi

internal class SavedPasswordSignInSession(
    private val creds: AuthSessionStore.EmailPasswordCredentials,
) {
    suspend operator fun invoke(api: BiographerApi): AuthSessionResponse = api.authLogin(
        AuthEmailPasswordRequest(
            email = creds.email.trim(),
            password = creds.password,
        ),
    )
}
