/*
 * Session returned by the auth endpoints, as read by Gson; snake_case JSON keys map to camelCase
 * properties, and the expiry and token type fields may be null.
 */
package com.bravonor.biographer.network

import com.google.gson.annotations.SerializedName

data class AuthSessionResponse(
    @SerializedName("access_token") val accessToken: String,
    @SerializedName("refresh_token") val refreshToken: String,
    @SerializedName("expires_at") val expiresAt: Long?,
    @SerializedName("expires_in") val expiresIn: Long?,
    @SerializedName("token_type") val tokenType: String?,
    val user: AuthUser,
)
