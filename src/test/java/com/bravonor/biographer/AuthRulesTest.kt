package com.bravonor.biographer

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.bravonor.biographer.data.AuthSessionStore
import com.bravonor.biographer.network.ApiClient
import com.bravonor.biographer.network.AuthTokenHolder
import com.bravonor.biographer.stubs.BackendStandIn
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Instant
import java.util.Collections
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules sign-in and every signed-in call rest on, driven through the app's own repository. */
@RunWith(RobolectricTestRunner::class)
class AuthRulesTest {
    @get:Rule
    val fresh = FreshApp()

    private val app = ApplicationProvider.getApplicationContext<LifeStoryApp>()
    private val repository get() = app.container.repository
    private val store = AuthSessionStore(app)

    private fun failure(block: suspend () -> Unit): String? =
        runBlocking(Dispatchers.IO) { runCatching { block() }.exceptionOrNull()?.message }

    @Test
    fun unauthorizedCallsRefreshOnceAndRetry() {
        val email = newEmail()
        runBlocking(Dispatchers.IO) { repository.signUpWithEmailPassword(email, "secret-password") }
        val signedUp = store.load()!!
        // A token the server no longer takes: the 401 refreshes the session and the call is retried.
        store.save(signedUp.copy(accessToken = "at_revoked"))
        assertEquals(email, runBlocking(Dispatchers.IO) { repository.getCurrentUserEmail() })
        val refreshed = store.load()!!
        assertNotEquals(signedUp.refreshToken, refreshed.refreshToken)
        assertEquals(refreshed.accessToken, AuthTokenHolder.accessToken)
        // A token within a minute of expiry is refreshed before the call.
        store.save(refreshed.copy(expiresAt = Instant.now().epochSecond + 30))
        runBlocking(Dispatchers.IO) { repository.getCurrentUserEmail() }
        assertNotEquals(refreshed.accessToken, store.load()!!.accessToken)
        // When the refresh is refused too, the first 401 is reported.
        store.save(store.load()!!.copy(accessToken = "at_revoked", refreshToken = "rt_unknown"))
        assertEquals(true, failure { repository.getCurrentUserEmail() }?.startsWith("HTTP 401"))
        store.clearSessionOnly()
        assertEquals("No active session. Sign in from Settings.", failure { repository.getCurrentUserEmail() })
    }

    @Test
    fun signInFallsBackOverBaseUrlCandidates() {
        val hits = Collections.synchronizedList(mutableListOf<String>())
        val answers = AtomicReference<Map<String, Pair<Int, String>>>(emptyMap())
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            if (path.endsWith("auth/login")) hits += path
            val (code, body) = answers.get()[path] ?: (404 to """{"error":"not_found"}""")
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        val root = "http://127.0.0.1:${server.address.port}"
        System.setProperty(ApiClient.BACKEND_BASE_URL_PROPERTY, "$root/api")
        try {
            assertEquals(listOf("$root/api/", "$root/", "$root/api/api/"), ApiClient.authApiCandidates().map { it.first })
            // A 404, then a 401 that names a missing bearer token (a route of another shape), move on.
            answers.set(
                mapOf(
                    "/auth/login" to (401 to """{"error":"unauthorized","message":"missing bearer token"}"""),
                    "/api/api/auth/login" to (200 to """{"access_token":"at_1","refresh_token":"rt_1","user":{"id":"u1","is_anonymous":false}}"""),
                ),
            )
            runBlocking(Dispatchers.IO) { repository.signInWithEmailPassword("ann@example.com", "secret-password") }
            assertEquals(listOf("/api/auth/login", "/auth/login", "/api/api/auth/login"), hits.toList())
            assertEquals("$root/api/api/", ApiClient.activeDebugBaseUrl)
            assertEquals("at_1", store.load()?.accessToken)
            // A wrong password is the route's own 401: no other candidate is tried.
            hits.clear()
            answers.set(mapOf("/api/auth/login" to (401 to """{"error":"invalid_credentials"}""")))
            assertEquals(true, failure { repository.signInWithEmailPassword("ann@example.com", "wrong") }?.startsWith("HTTP 401"))
            assertEquals(listOf("/api/auth/login"), hits.toList())
            // No candidate has the route: the 404 is reported after all three were tried.
            hits.clear()
            answers.set(emptyMap())
            assertEquals(true, failure { repository.signInWithEmailPassword("ann@example.com", "secret-password") }?.startsWith("HTTP 404"))
            assertEquals(3, hits.size)
        } finally {
            System.setProperty(ApiClient.BACKEND_BASE_URL_PROPERTY, BackendStandIn.shared().baseUrl)
            ApiClient.setActiveBaseUrl(BackendStandIn.shared().baseUrl)
            server.stop(0)
        }
    }

    @Test
    fun bearerTokenStaysOnTheBackendHost() {
        runBlocking(Dispatchers.IO) { repository.signUpWithEmailPassword(newEmail(), "secret-password") }
        val seen = AtomicReference<String?>("no request")
        val storage = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        storage.createContext("/") { exchange ->
            seen.set(exchange.requestHeaders.getFirst("Authorization"))
            exchange.sendResponseHeaders(200, -1)
            exchange.close()
        }
        storage.start()
        try {
            // A signed storage link on another host, uploaded to through the app's own client.
            runBlocking(Dispatchers.IO) {
                repository.api.uploadToSignedUrl("http://localhost:${storage.address.port}/upload/t1", "img".toByteArray().toRequestBody())
            }
            assertNull(seen.get())
        } finally {
            storage.stop(0)
        }
    }

    @Test
    fun storyLanguageIsNormalisedAndOutlivesSignOut() {
        assertEquals("english", store.loadLanguageMode())
        store.saveLanguageMode(" German ")
        assertEquals("german", store.loadLanguageMode())
        store.clearSessionOnly()
        assertEquals("german", store.loadLanguageMode())
        store.saveLanguageMode("french")
        assertEquals("english", store.loadLanguageMode())
        app.getSharedPreferences("auth_session", Context.MODE_PRIVATE).edit().putString("story_language_mode", " GERMAN ").commit()
        assertEquals("german", store.loadLanguageMode())
    }
}
