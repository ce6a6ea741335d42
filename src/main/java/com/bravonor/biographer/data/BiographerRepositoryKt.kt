package com.bravonor.biographer.data

import com.bravonor.biographer.network.ApiClient
import retrofit2.HttpException

internal fun Map<String, Any>.string(key: String): String? = this[key] as? String

internal fun Map<String, Any>.bool(key: String, fallback: Boolean): Boolean {
    return when (val value = this[key]) {
        is Boolean -> value
        is Number -> value.toInt() == 1
        else -> fallback
    }
}

internal fun httpErrorDetail(error: HttpException): String {
    val rawBody = error.response()?.errorBody()?.string()?.trim()
    val baseUrl = ApiClient.activeDebugBaseUrl
    return if (rawBody.isNullOrBlank()) {
        "HTTP ${error.code()}: ${error.message()} (backend: $baseUrl)"
    } else {
        "HTTP ${error.code()}: $rawBody (backend: $baseUrl)"
    }
}

internal fun isLikelyAuthRouteVariantFailure(error: HttpException): Boolean {
    val body = runCatching {
        error.response()?.raw()?.peekBody(65536L)?.string()?.trim()
    }.getOrNull()?.lowercase().orEmpty()
    // An unreadable or empty body gives false rather than an error.
    if (body.isBlank()) {
        return false
    }
    return body.contains("\"error\":\"unauthorized\"") ||
        body.contains("missing bearer token") ||
        body.contains("supabase token validation failed")
}
