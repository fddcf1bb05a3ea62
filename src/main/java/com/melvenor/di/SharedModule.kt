/*
 * Declares app-wide Koin singletons; each is built once on first request, and each get() is filled
 * by type from bindings in any loaded module.
 */
package com.melvenor.di

import com.melvenor.core.data.local.TokenStorage
import com.melvenor.core.data.remote.ApiClient
import com.melvenor.core.data.repository.AuthRepository
import com.melvenor.core.data.repository.GameRepository
import com.melvenor.game.engine.GameEngine
import com.melvenor.game.engine.LevelExecutorFactory
import org.koin.dsl.module

val sharedModule = module {
    single { ApiClient() }
    // Its argument must be bound in some loaded module, or Koin fails when this singleton is first
    // resolved.
    single { TokenStorage(get()) }
    single { AuthRepository(get(), get()) }
    single { GameRepository(get()) }
    single { LevelExecutorFactory() }
    single { GameEngine(get()) }
}
