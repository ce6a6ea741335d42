// Stand-in for the app's backend (which can't be had here): an HTTP server on 127.0.0.1 that
// serves the routes of network/BiographerApi.kt under /api/, with its state in memory, per user.
// This file: the server, the sign-in service, tokens, routing, stored files and signed uploads.
package com.bravonor.biographer.stubs

import com.google.gson.GsonBuilder
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class BackendStandIn {
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    private class Account(val id: String, val email: String, var password: String)
    private class Session(val userId: String, val expiresAt: Long)
    internal class Blob(val bytes: ByteArray, val contentType: String)

    private val accounts = mutableMapOf<String, Account>()
    private val accessTokens = mutableMapOf<String, Session>()
    private val refreshTokens = mutableMapOf<String, String>()
    private val users = mutableMapOf<String, StandInUser>()
    private val blobs = mutableMapOf<String, Blob>()
    private val storage = mutableMapOf<String, String>()
    private val uploads = mutableMapOf<String, String>()

    lateinit var baseUrl: String
        private set

    fun start(): BackendStandIn {
        val pool = Executors.newCachedThreadPool { r -> Thread(r, "backend-stand-in").apply { isDaemon = true } }
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        http.executor = pool
        http.createContext("/") { exchange -> handle(exchange) }
        // Started from a daemon thread, so the server's dispatcher thread is a daemon too and never holds the JVM open.
        Thread { http.start() }.apply { isDaemon = true; start(); join() }
        server = http
        executor = pool
        baseUrl = "http://127.0.0.1:${http.address.port}/api/"
        return this
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
    }

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            val path = exchange.requestURI.rawPath
            if (!path.startsWith("/api/")) fail(404, "not_found", "No route $path")
            val request = StandInRequest(
                method = exchange.requestMethod.uppercase(),
                path = path.removePrefix("/api/").split('/').filter { it.isNotEmpty() }
                    .map { URLDecoder.decode(it, "UTF-8") },
                query = (exchange.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
                    .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") },
                authorization = exchange.requestHeaders.getFirst("Authorization"),
                contentType = exchange.requestHeaders.getFirst("Content-Type") ?: "",
                bytes = exchange.requestBody.readBytes(),
            )
            synchronized(this) { route(request) }
        } catch (e: StandInError) {
            Reply(e.code, mapOf("error" to e.error, "message" to e.message))
        } catch (e: Exception) {
            Reply(400, mapOf("error" to "bad_request", "message" to (e.message ?: e.toString())))
        }
        val bytes = reply.raw ?: gson.toJson(reply.body).toByteArray()
        exchange.responseHeaders.set("Content-Type", reply.contentType)
        exchange.sendResponseHeaders(reply.code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(q: StandInRequest): Reply {
        q.at("POST", "auth/signup")?.let { return Reply(200, signup(q.json)) }
        q.at("POST", "auth/login")?.let { return Reply(200, login(q.json)) }
        q.at("POST", "auth/refresh")?.let { return Reply(200, refresh(q.json)) }
        q.at("GET", "files/*")?.let { (key) ->
            val blob = blobs[key] ?: fail(404, "not_found", "No such file")
            return Reply(200, null, blob.contentType, blob.bytes)
        }
        q.at("PUT", "upload/*")?.let { (token) ->
            val storageUri = uploads.remove(token) ?: fail(404, "not_found", "Upload link unknown or already used")
            storeBlob(storageUri, q.bytes, q.contentType.ifBlank { "application/octet-stream" })
            return Reply(200, mapOf("ok" to true, "size" to q.bytes.size))
        }
        val user = authenticate(q.authorization)
        q.at("GET", "me")?.let { return Reply(200, mapOf("user_id" to user.id, "email" to user.email, "is_anonymous" to false)) }
        q.at("POST", "auth/update_password")?.let {
            val password = q.json.s("newPassword") ?: fail(400, "invalid_input", "newPassword is required")
            accounts.getValue(user.email.lowercase()).password = password
            return Reply(200, mapOf("ok" to true))
        }
        return Reply(200, user.dispatch(q))
    }

    private fun signup(body: Map<*, *>): Map<String, Any?> {
        val email = body.s("email") ?: ""
        val password = body["password"] as? String ?: ""
        if ('@' !in email || password.isBlank()) fail(400, "invalid_input", "A valid email and a password are required")
        if (accounts.containsKey(email.lowercase())) fail(409, "email_taken", "An account with this email already exists")
        val account = Account("user_${UUID.randomUUID()}", email, password)
        accounts[email.lowercase()] = account
        users[account.id] = StandInUser(account.id, email, this)
        return issueSession(account)
    }

    private fun login(body: Map<*, *>): Map<String, Any?> {
        val account = accounts[body.s("email")?.lowercase()]
        if (account == null || account.password != body["password"]) {
            fail(401, "invalid_credentials", "Invalid email or password")
        }
        return issueSession(account)
    }

    private fun refresh(body: Map<*, *>): Map<String, Any?> {
        val userId = refreshTokens.remove(body.s("refreshToken") ?: "")
            ?: fail(401, "invalid_refresh_token", "Refresh token unknown or already used")
        return issueSession(accounts.values.first { it.id == userId })
    }

    private fun issueSession(account: Account): Map<String, Any?> {
        val access = "at_${UUID.randomUUID()}"
        val refresh = "rt_${UUID.randomUUID()}"
        val expiresAt = Instant.now().epochSecond + TOKEN_SECONDS
        accessTokens[access] = Session(account.id, expiresAt)
        refreshTokens[refresh] = account.id
        return mapOf(
            "access_token" to access,
            "refresh_token" to refresh,
            "expires_at" to expiresAt,
            "expires_in" to TOKEN_SECONDS,
            "token_type" to "bearer",
            "user" to mapOf("id" to account.id, "email" to account.email, "is_anonymous" to false),
        )
    }

    private fun authenticate(header: String?): StandInUser {
        val token = header?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }?.substring(7)?.trim()
            ?: fail(401, "unauthorized", "missing bearer token")
        val session = accessTokens[token]
        if (session == null || session.expiresAt <= Instant.now().epochSecond) {
            accessTokens.remove(token)
            fail(401, "unauthorized", "invalid or expired token")
        }
        return users.getValue(session.userId)
    }

    /** A signed upload target in the app's AudioUploadUrlResponse shape; the PUT goes to this server. */
    internal fun signedUpload(bucket: String, objectPath: String): Map<String, Any?> {
        val token = UUID.randomUUID().toString()
        val storageUri = "standin://$bucket/$objectPath"
        uploads[token] = storageUri
        return mapOf(
            "bucket" to bucket, "objectPath" to objectPath, "uploadUrl" to "${baseUrl}upload/$token",
            "signedPath" to "upload/$token", "token" to token, "storageUri" to storageUri,
        )
    }

    internal fun storeBlob(storageUri: String, bytes: ByteArray, contentType: String): String {
        val key = UUID.randomUUID().toString().replace("-", "")
        blobs[key] = Blob(bytes, contentType)
        storage[storageUri] = key
        return key
    }

    internal fun blobAt(storageUri: String?): Blob? = storage[storageUri]?.let { blobs[it] }

    internal fun viewUrl(storageUri: String?): String? = storage[storageUri]?.let { "${baseUrl}files/$it" }

    companion object {
        private const val TOKEN_SECONDS = 3600L
        private val sharedInstance by lazy {
            BackendStandIn().start().also { System.setProperty("biographer.backendBaseUrl", it.baseUrl) }
        }

        fun shared(): BackendStandIn = sharedInstance

        internal val gson = GsonBuilder().serializeNulls().create()
    }
}
