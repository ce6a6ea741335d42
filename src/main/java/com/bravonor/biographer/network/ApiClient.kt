/*
 * Builds Retrofit BiographerApi instances over one shared OkHttpClient and caches them by exact
 * base-URL string. The configured URL comes from a system property or BuildConfig and is reshaped
 * to end in "/api/". authApiCandidates offers several URL shapes to try. setActiveBaseUrl pins the
 * one that api and the token check use from then on. The interceptor adds the bearer token only
 * when a request targets the active host and is not an auth endpoint.
 */
package com.bravonor.biographer.network

import android.util.Log
import com.bravonor.biographer.BuildConfig
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {
    private const val TAG = "ApiClient"
    /** System property that, when set, replaces BuildConfig.BACKEND_BASE_URL (e.g. a local stand-in). */
    const val BACKEND_BASE_URL_PROPERTY = "biographer.backendBaseUrl"

    /** Read on each use, so the property can be set before the first call. */
    private val BACKEND_BASE_URL: String
        get() = System.getProperty(BACKEND_BASE_URL_PROPERTY)?.takeIf { it.isNotBlank() } ?: BuildConfig.BACKEND_BASE_URL
    /**
     * Null until setActiveBaseUrl runs, meaning the normalized configured URL is used; volatile so
     * interceptor threads read the latest value.
     */
    @Volatile
    private var activeBaseUrl: String? = null

    private val apiCache = ConcurrentHashMap<String, BiographerApi>()

    private val logging: HttpLoggingInterceptor = HttpLoggingInterceptor().apply {
        // BASIC logs only request lines and response status, so the Authorization header is not
        // printed.
        level = HttpLoggingInterceptor.Level.BASIC
    }

    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(60, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .addInterceptor { chain ->
            val token = AuthTokenHolder.accessToken
            // The host is re-parsed on each request; if the active URL fails to parse, the host is
            // null and no header is added.
            val request = chain.request()
            val requestBuilder = request.newBuilder()
            // The token goes only to the backend's own host, never to a signed link on another one.
            if (!token.isNullOrBlank() && request.url.host == activeDebugBaseUrl.toHttpUrlOrNull()?.host &&
                shouldAttachAuthorizationHeader(request.url.encodedPath)
            ) {
                requestBuilder.header("Authorization", "Bearer $token")
            }
            chain.proceed(requestBuilder.build())
        }
        .addInterceptor(logging)
        .build()

    private fun ensureScheme(raw: String): String {
        val trimmed = raw.trim()
        return if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) trimmed else "https://$trimmed"
    }

    private fun normalizedBaseUrl(raw: String): String {
        var base = ensureScheme(raw)
        base = if (base.endsWith("/api")) {
            "$base/"
        } else if (base.contains("/api/")) {
            base
        } else if (base.endsWith("/")) {
            "${base}api/"
        } else {
            "$base/api/"
        }
        // Retrofit rejects base URLs that do not end in a slash.
        if (!base.endsWith("/")) base = "$base/"
        return base
    }

    private fun normalizedRootBaseUrl(raw: String): String {
        val normalized = ensureScheme(raw)
        return try {
            val uri = URI(normalized)
            val host = uri.host ?: return normalized.trimEnd('/') + "/"
            val port = if (uri.port == -1) "" else ":${uri.port}"
            "${uri.scheme}://$host$port/"
        } catch (_: Exception) {
            normalized.trimEnd('/') + "/"
        }
    }

    private fun authBaseUrlCandidates(raw: String): List<String> {
        val root = normalizedRootBaseUrl(raw)
        return listOf(
            normalizedBaseUrl(raw),
            root,
            // Also tries a doubled /api/ segment under the root.
            if (root.endsWith("/")) "${root}api/api/" else "$root/api/api/",
        ).distinct()
    }

    private fun shouldAttachAuthorizationHeader(encodedPath: String): Boolean {
        val path = encodedPath.trim()
        // Suffix checks match these endpoints under any prefix; a trailing slash such as
        // "/auth/login/" would not match.
        return !(path.endsWith("/auth/login") ||
            path.endsWith("/auth/signup") ||
            path.endsWith("/auth/anonymous") ||
            path.endsWith("/auth/refresh"))
    }

    private fun createApi(baseUrl: String): BiographerApi {
        return try {
            Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                .build()
                .create(BiographerApi::class.java)
        } catch (error: IllegalArgumentException) {
            // Rethrows with the configured value and the derived base, read at failure time.
            throw IllegalArgumentException(
                "Invalid BACKEND_BASE_URL raw='$BACKEND_BASE_URL' base='$baseUrl'",
                error,
            )
        }
    }

    private fun apiFor(baseUrl: String): BiographerApi = apiCache.getOrPut(baseUrl) { createApi(baseUrl) }

    /**
     * Reads the configuration on each call, and each pair gives the base that a caller can pass to
     * setActiveBaseUrl.
     */
    fun authApiCandidates(): List<Pair<String, BiographerApi>> =
        authBaseUrlCandidates(BACKEND_BASE_URL).map { base -> base to apiFor(base) }

    fun setActiveBaseUrl(baseUrl: String) {
        // Stored without normalization; it also moves which host receives the token.
        activeBaseUrl = baseUrl
        Log.i(TAG, "Switched active API base URL to '$baseUrl'")
    }

    val activeDebugBaseUrl: String
        get() = activeBaseUrl ?: normalizedBaseUrl(BACKEND_BASE_URL)

    val api: BiographerApi
        get() {
            // Recomputed on every access, so a later setActiveBaseUrl takes effect immediately.
            val base = activeDebugBaseUrl
            Log.i(TAG, "Using Retrofit base='$base' raw='$BACKEND_BASE_URL'")
            return apiFor(base)
        }
}
