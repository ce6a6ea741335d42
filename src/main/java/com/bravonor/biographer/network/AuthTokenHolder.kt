package com.bravonor.biographer.network

/**
 * A tiny in-memory holder for the current access token.
 */
object AuthTokenHolder {
    @Volatile
    var accessToken: String? = null
}
