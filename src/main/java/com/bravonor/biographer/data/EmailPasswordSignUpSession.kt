/*
 * Builds one email-and-password signup request and sends it through the given API, returning the
 * session response; neither the email nor the password is trimmed here.
 */
package com.bravonor.biographer.data

import com.bravonor.biographer.network.AuthEmailPasswordRequest
import com.bravonor.biographer.network.AuthSessionResponse
import com.bravonor.biographer.network.BiographerApi

internal class EmailPasswordSignUpSession(
    private val normalizedEmail: String,
    private val password: String,
) {
    suspend operator fun invoke(api: BiographerApi): AuthSessionResponse = api.authSignup(
        AuthEmailPasswordRequest(
            email = normalizedEmail,
            password = password,
        ),
    )
}
