/*
 * Hosts one game level as a Decompose component: the engine and level feed the retained view
 * model, and onCompleted is handed to the game screen to report the LevelResult.
 */
package com.melvenor.navigation

import com.arkivanov.decompose.ComponentContext
import com.arkivanov.essenty.instancekeeper.getOrCreate
import com.melvenor.core.domain.model.LevelDefinition
import com.melvenor.core.domain.model.LevelResult
import com.melvenor.game.engine.GameEngine
import com.melvenor.screens.game.GameViewModel

class GameComponent(
    componentContext: ComponentContext,
    gameEngine: GameEngine,
    level: LevelDefinition,
    val onCompleted: (LevelResult) -> Unit,
) : ComponentContext by componentContext {

    val viewModel: GameViewModel = instanceKeeper.getOrCreate {
        GameViewModel(gameEngine = gameEngine, level = level)
    }
}
