/*
 * Request body carrying a single refresh token string.
 */
package com.bravonor.biographer.network

data class AuthRefreshRequest(val refreshToken: String)
