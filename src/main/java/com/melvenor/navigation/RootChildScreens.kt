/*
 * Maps the root stack's active child to its Compose screen. activeChildScreen receives a created
 * child and matches its RootComponent.Child subtype. It then passes that component's retained view
 * model and navigation callbacks to the screen, so each screen receives only those values and not
 * the component.
 */
package com.melvenor.navigation

import androidx.compose.runtime.Composable
import com.arkivanov.decompose.Child
import com.melvenor.screens.auth.AuthScreen
import com.melvenor.screens.complete.LevelCompleteScreen
import com.melvenor.screens.game.GameScreen
import com.melvenor.screens.leaderboard.LeaderboardScreen
import com.melvenor.screens.levels.LevelsScreen
import com.melvenor.screens.profile.ProfileScreen

object RootChildScreens {
  // Shows the screen that belongs to the active child of the root stack.
  internal val activeChildScreen: @Composable (Child.Created<*, RootComponent.Child>) -> Unit =
      { child ->
    when (val instance = child.instance) {
      is RootComponent.Child.AuthChild -> {
        AuthScreen(viewModel = instance.component.viewModel, onBack = instance.component.onBack)
      }

      is RootComponent.Child.CompleteChild -> {
        LevelCompleteScreen(viewModel = instance.component.viewModel, onReplay =
            instance.component.onReplay, onBackToLevels = instance.component.onBackToLevels,
            onLeaderboard = instance.component.onLeaderboard)
      }

      is RootComponent.Child.GameChild -> {
        // Completion is reported by the screen rather than the view model, so the LevelResult
        // reaches navigation through this callback.
        GameScreen(viewModel = instance.component.viewModel, onCompleted =
            instance.component.onCompleted)
      }

      is RootComponent.Child.LeaderboardChild -> {
        LeaderboardScreen(viewModel = instance.component.viewModel, onBack =
            instance.component.onBack)
      }

      is RootComponent.Child.LevelsChild -> {
        // onLevelsLoaded is absent here because the component already hands it to the view model.
        LevelsScreen(viewModel = instance.component.viewModel, onLevelSelected =
            instance.component.onLevelSelected, onNavigateToAuth =
            instance.component.onNavigateToAuth, onNavigateToProfile =
            instance.component.onNavigateToProfile)
      }

      is RootComponent.Child.ProfileChild -> {
        ProfileScreen(viewModel = instance.component.viewModel, onBack =
            instance.component.onBack)
      }
    }
  }
}
