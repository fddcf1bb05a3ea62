/*
 * Drives the level list: the retained view model loads through both repositories and reports the
 * list through onLevelsLoaded, while selection, auth and profile navigation are callbacks that the
 * levels screen invokes.
 */
package com.melvenor.navigation

import com.arkivanov.decompose.ComponentContext
import com.arkivanov.essenty.instancekeeper.getOrCreate
import com.melvenor.core.data.repository.AuthRepository
import com.melvenor.core.data.repository.GameRepository
import com.melvenor.core.domain.model.LevelDefinition
import com.melvenor.screens.levels.LevelsViewModel

class LevelsComponent(
    componentContext: ComponentContext,
    gameRepository: GameRepository,
    authRepository: AuthRepository,
    val onLevelSelected: (LevelDefinition) -> Unit,
    val onLevelsLoaded: (List<LevelDefinition>) -> Unit,
    val onNavigateToAuth: () -> Unit,
    val onNavigateToProfile: () -> Unit,
) : ComponentContext by componentContext {

    /**
     * Only onLevelsLoaded reaches the view model; the other three callbacks stay on the component
     * for the screen.
     */
    val viewModel: LevelsViewModel = instanceKeeper.getOrCreate {
        LevelsViewModel(
            gameRepository = gameRepository,
            authRepository = authRepository,
            onLevelsLoaded = onLevelsLoaded,
        )
    }
}
