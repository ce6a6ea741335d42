/*
 * Small helpers that read typed values from untyped maps, plus two readers of a Retrofit
 * HttpException's error body: one builds a readable message and one classifies auth failures.
 */
package com.bravonor.biographer.data

import com.bravonor.biographer.network.ApiClient
import retrofit2.HttpException

internal fun Map<*, *>.string(key: String): String? = this[key] as? String

/**
 * A number counts as true only when it truncates to 1, so 1.9 is true and 2 is false, while a
 * missing key or any other type gives the fallback.
 */
internal fun Map<*, *>.bool(key: String, fallback: Boolean): Boolean {
    return when (val value = this[key]) {
        is Boolean -> value
        is Number -> value.toInt() == 1
        else -> fallback
    }
}

internal fun httpErrorDetail(error: HttpException): String {
    val rawBody = error.response()?.errorBody()?.string()?.trim()
    val baseUrl = ApiClient.activeDebugBaseUrl
    // When the body is blank, the message uses the HTTP status message instead.
    return if (rawBody.isNullOrBlank()) {
        "HTTP ${error.code()}: ${error.message()} (backend: $baseUrl)"
    } else {
        "HTTP ${error.code()}: $rawBody (backend: $baseUrl)"
    }
}

internal fun isLikelyAuthRouteVariantFailure(error: HttpException): Boolean {
    // Reads the error body that Retrofit kept (the raw body is already replaced) without consuming
    // it, so httpErrorDetail can still read it.
    val body = runCatching {
        error.response()?.errorBody()?.source()?.peek()?.readUtf8()?.trim()
    }.getOrNull()?.lowercase().orEmpty()
    if (body.isBlank()) {
        return false
    }
    return body.contains("\"error\":\"unauthorized\"") ||
        body.contains("missing bearer token") ||
        body.contains("supabase token validation failed")
}
