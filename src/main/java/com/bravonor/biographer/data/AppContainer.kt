/*
 * Holds the database and auth session store, and lazily builds the single repository shared across
 * the app.
 */
package com.bravonor.biographer.data

import android.content.Context
import com.bravonor.biographer.db.BiographerDatabase
import com.bravonor.biographer.network.AuthTokenHolder

class AppContainer(context: Context) {
    private val database = BiographerDatabase.get(context)
    private val authSessionStore = AuthSessionStore(context)

    /**
     * Puts any persisted access token into AuthTokenHolder during construction, before the lazy
     * repository can be created.
     */
    init {
        AuthTokenHolder.accessToken = authSessionStore.load()?.accessToken
    }

    val repository by lazy {
        BiographerRepository(database.dao(), authSessionStore)
    }
}
