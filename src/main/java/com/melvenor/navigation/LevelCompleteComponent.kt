/*
 * Shows a finished level's result: the view model gets the result and the game repository, and the
 * three navigation callbacks go straight to the completion screen.
 */
package com.melvenor.navigation

import com.arkivanov.decompose.ComponentContext
import com.arkivanov.essenty.instancekeeper.getOrCreate
import com.melvenor.core.data.repository.GameRepository
import com.melvenor.core.domain.model.LevelResult
import com.melvenor.screens.complete.LevelCompleteViewModel

class LevelCompleteComponent(
    componentContext: ComponentContext,
    gameRepository: GameRepository,
    result: LevelResult,
    val onReplay: () -> Unit,
    val onBackToLevels: () -> Unit,
    val onLeaderboard: (String) -> Unit,
) : ComponentContext by componentContext {

    /**
     * Kept by the instance keeper, so a configuration change does not rebuild the view model from
     * result.
     */
    val viewModel: LevelCompleteViewModel = instanceKeeper.getOrCreate {
        LevelCompleteViewModel(
            gameRepository = gameRepository,
            result = result,
        )
    }
}
