/*
 * Gson reads the snake_case user_id and is_anonymous keys into camelCase properties.
 */
package com.bravonor.biographer.network

import com.google.gson.annotations.SerializedName

data class MeResponse(
    @SerializedName("user_id") val userId: String?,
    val email: String?,
    @SerializedName("is_anonymous") val isAnonymous: Boolean
)
