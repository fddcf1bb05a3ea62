package com.melvenor.di

import com.russhwolf.settings.Settings
import org.koin.core.module.Module
import org.koin.dsl.module

/**
 * Android bindings; binds one shared Settings instance for the app's lifetime.
 */
fun platformModule(): Module = module {
    // single keeps one instance, so TokenStorage and anything else reading Settings from Koin see
    // the same store.
    single<Settings> { Settings() }
}
