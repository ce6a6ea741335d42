/*
 * Builds one email-and-password login request and sends it through the given API, returning the
 * session response; the email is sent exactly as passed in, with no trimming here.
 */
package com.bravonor.biographer.data

import com.bravonor.biographer.network.AuthEmailPasswordRequest
import com.bravonor.biographer.network.AuthSessionResponse
import com.bravonor.biographer.network.BiographerApi

internal class EmailPasswordSignInSession(
    private val normalizedEmail: String,
    private val password: String,
) {
    suspend operator fun invoke(api: BiographerApi): AuthSessionResponse = api.authLogin(
        AuthEmailPasswordRequest(
            email = normalizedEmail,
            password = password,
        ),
    )
}
