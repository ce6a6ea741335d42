package com.bravonor.biographer.network

/**
 * Body of auth/signup and auth/login.
 */
data class AuthEmailPasswordRequest(
    val email: String,
    val password: String,
)
