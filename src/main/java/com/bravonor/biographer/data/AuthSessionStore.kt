/*
 * Persists the login session, the optionally saved email and password, and the story language
 * choice in one SharedPreferences file opened in MODE_PRIVATE. A session loads only when an access
 * token is stored, and its other fields may be absent. clearSessionOnly drops the four session
 * keys but keeps the saved credentials and language. clearAll wipes every key, including those.
 * Every write uses apply, so the change is visible in memory at once and reaches disk
 * asynchronously.
 */
package com.bravonor.biographer.data

import android.content.Context
import android.content.SharedPreferences

class AuthSessionStore(context: Context) {
    private val prefs = context.getSharedPreferences("auth_session", Context.MODE_PRIVATE)

    fun load(): AuthSession? {
        val accessToken = prefs.getString(KEY_ACCESS_TOKEN, null) ?: return null
        // expiresAt is null when the key is absent, so a stored 0 stays distinct from having no
        // expiry.
        return AuthSession(
            accessToken = accessToken,
            refreshToken = prefs.getString(KEY_REFRESH_TOKEN, null),
            expiresAt = if (prefs.contains(KEY_EXPIRES_AT)) prefs.getLong(KEY_EXPIRES_AT, 0L) else null,
            userId = prefs.getString(KEY_USER_ID, null)
        )
    }

    fun save(session: AuthSession) {
        prefs.edit()
            .putString(KEY_ACCESS_TOKEN, session.accessToken)
            .putString(KEY_REFRESH_TOKEN, session.refreshToken)
            .putString(KEY_USER_ID, session.userId)
            .apply {
                // Inside this Kotlin apply block, the key is removed when expiresAt is null, so
                // load reports null rather than a stale earlier expiry.
                if (session.expiresAt == null) {
                    remove(KEY_EXPIRES_AT)
                } else {
                    putLong(KEY_EXPIRES_AT, session.expiresAt)
                }
            }
            .apply()
    }

    fun saveEmailPasswordCredentials(email: String, password: String) {
        prefs.edit()
            .putString(KEY_SAVED_EMAIL, email)
            .putString(KEY_SAVED_PASSWORD, password)
            .apply()
    }

    fun hasSavedEmailPasswordCredentials(): Boolean {
        val email = prefs.getString(KEY_SAVED_EMAIL, null)
        val password = prefs.getString(KEY_SAVED_PASSWORD, null)
        // Blank values count as missing here. loadEmailPasswordCredentials still returns them as
        // long as both keys exist.
        return !email.isNullOrBlank() && !password.isNullOrBlank()
    }

    fun loadEmailPasswordCredentials(): EmailPasswordCredentials? {
        val email = prefs.getString(KEY_SAVED_EMAIL, null) ?: return null
        val password = prefs.getString(KEY_SAVED_PASSWORD, null) ?: return null
        return EmailPasswordCredentials(email = email, password = password)
    }

    fun loadSavedEmail(): String? {
        return prefs.getString(KEY_SAVED_EMAIL, null)
    }

    fun loadLanguageMode(): String {
        // Missing, unknown or mixed-case values fold to two results: " German " becomes german,
        // while "french" or null becomes english.
        val raw = prefs.getString(KEY_LANGUAGE_MODE, null)?.trim()?.lowercase()
        return when (raw) {
            "german" -> "german"
            else -> "english"
        }
    }

    fun saveLanguageMode(languageMode: String) {
        // Normalized the same way as loadLanguageMode, so only german or english is ever written.
        val normalized = when (languageMode.trim().lowercase()) {
            "german" -> "german"
            else -> "english"
        }
        prefs.edit().putString(KEY_LANGUAGE_MODE, normalized).apply()
    }

    fun updateSavedPassword(newPassword: String) {
        // Without a saved email nothing is written, so a password is never stored on its own.
        val email = loadSavedEmail() ?: return
        saveEmailPasswordCredentials(email = email, password = newPassword)
    }

    fun clearSessionOnly() {
        prefs.edit()
            .remove(KEY_ACCESS_TOKEN)
            .remove(KEY_REFRESH_TOKEN)
            .remove(KEY_EXPIRES_AT)
            .remove(KEY_USER_ID)
            .apply()
    }

    fun clearAll() {
        prefs.edit().clear().apply()
    }

    data class AuthSession(
        val accessToken: String,
        val refreshToken: String?,
        val expiresAt: Long?,
        val userId: String?
    )

    data class EmailPasswordCredentials(
        val email: String,
        val password: String
    )

    companion object {
        private const val KEY_ACCESS_TOKEN = "access_token"
        private const val KEY_REFRESH_TOKEN = "refresh_token"
        private const val KEY_EXPIRES_AT = "expires_at"
        private const val KEY_USER_ID = "user_id"
        private const val KEY_SAVED_EMAIL = "saved_email"
        private const val KEY_SAVED_PASSWORD = "saved_password"
        private const val KEY_LANGUAGE_MODE = "story_language_mode"
    }
}
