/*
 * Builds the root navigation component from a lifecycle-bound component context and four
 * dependencies taken from Koin. It then hands that component to Compose as the activity's content.
 * A new component is wired on each onCreate call, before setContent runs.
 */
package com.melvenor

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.arkivanov.decompose.ComponentContext
import com.arkivanov.decompose.defaultComponentContext
import com.melvenor.core.data.remote.ApiClient
import com.melvenor.core.data.repository.AuthRepository
import com.melvenor.core.data.repository.GameRepository
import com.melvenor.game.engine.GameEngine
import com.melvenor.navigation.RootComponent
import org.koin.core.component.KoinComponent
import org.koin.core.component.get

class MainActivity : ComponentActivity(), KoinComponent {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Ties the component tree to this activity's lifecycle and saved-state handling.
        val componentContext: ComponentContext = defaultComponentContext()

        // These resolve from the global Koin context started by MelveNorApp, so Koin must
        // already be running when the activity is created.
        val gameEngine: GameEngine = get()
        val apiClient: ApiClient = get()
        val authRepository: AuthRepository = get()
        val gameRepository: GameRepository = get()

        val rootComponent = RootComponent(
            componentContext = componentContext,
            gameEngine = gameEngine,
            apiClient = apiClient,
            authRepository = authRepository,
            gameRepository = gameRepository,
        )

        // The lambda captures this one rootComponent instance, so recomposition reuses it rather
        // than rebuilding it.
        setContent {
            App(rootComponent = rootComponent)
        }
    }
}
