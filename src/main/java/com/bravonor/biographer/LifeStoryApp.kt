/*
 * Builds the app-wide AppContainer once, when Android creates the application process.
 */
package com.bravonor.biographer

import android.app.Application
import com.bravonor.biographer.data.AppContainer

class LifeStoryApp : Application() {
    lateinit var container: AppContainer

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
    }
}
