/*
 * User inside a session response; Gson reads isAnonymous from the is_anonymous key.
 */
package com.bravonor.biographer.network

import com.google.gson.annotations.SerializedName

data class AuthUser(
    val id: String,
    @SerializedName("is_anonymous") val isAnonymous: Boolean,
)
