/*
 * Backs the leaderboard for one level id, building a retained view model from both repositories,
 * while the leaderboard screen calls onBack.
 */
package com.melvenor.navigation

import com.arkivanov.decompose.ComponentContext
import com.arkivanov.essenty.instancekeeper.getOrCreate
import com.melvenor.core.data.repository.AuthRepository
import com.melvenor.core.data.repository.GameRepository
import com.melvenor.screens.leaderboard.LeaderboardViewModel

class LeaderboardComponent(
    componentContext: ComponentContext,
    gameRepository: GameRepository,
    authRepository: AuthRepository,
    levelId: String,
    val onBack: () -> Unit,
) : ComponentContext by componentContext {

    /**
     * levelId is captured only when the instance is first created, so a reused instance keeps its
     * original id.
     */
    val viewModel: LeaderboardViewModel = instanceKeeper.getOrCreate {
        LeaderboardViewModel(
            gameRepository = gameRepository,
            authRepository = authRepository,
            levelId = levelId,
        )
    }
}
