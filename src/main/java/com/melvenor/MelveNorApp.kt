/*
 * Starts the global Koin container in Application.onCreate, which runs before any activity
 * resolves dependencies.
 */
package com.melvenor

import android.app.Application
import com.melvenor.di.platformModule
import com.melvenor.di.sharedModule
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin

class MelveNorApp : Application() {
    override fun onCreate() {
        super.onCreate()

        startKoin {
            androidContext(this@MelveNorApp)
            // platformModule() is called here, so its module is built once at startup.
            modules(sharedModule, platformModule())
        }
    }
}
