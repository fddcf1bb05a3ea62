/*
 * Wraps a GameEngine for one level as a retained instance. The screen starts the level, forwards
 * clicks stamped with wall-clock time and reads the engine's state flow. The engine is reset when
 * the instance is destroyed.
 */
package com.melvenor.screens.game

import com.arkivanov.essenty.instancekeeper.InstanceKeeper
import com.melvenor.core.domain.model.ClickEvent
import com.melvenor.core.domain.model.GameState
import com.melvenor.core.domain.model.LevelDefinition
import com.melvenor.core.domain.model.LevelResult
import com.melvenor.game.engine.GameEngine
import kotlin.time.Clock
import kotlinx.coroutines.flow.StateFlow

class GameViewModel(
    private val gameEngine: GameEngine,
    private val level: LevelDefinition
) : InstanceKeeper.Instance {
    
    /**
     * Exposes the engine's own flow, so the screen sees exactly the state the engine publishes.
     */
    val gameState: StateFlow<GameState> = gameEngine.gameState
    
    fun startLevel() {
        gameEngine.startLevel(level)
    }
    
    fun onButtonClick(buttonIndex: Int = 0) {
        // The timestamp is wall-clock epoch milliseconds, taken when the click is handled here.
        val clickEvent = ClickEvent(
            buttonIndex = buttonIndex,
            timestampMs = Clock.System.now().toEpochMilliseconds()
        )
        gameEngine.onClick(clickEvent)
    }
    
    fun getResult(): LevelResult? {
        // Reads only the current snapshot and returns null until the state is Completed, for
        // example while the level is still running.
        return when (val state = gameState.value) {
            is GameState.Completed -> state.result
            else -> null
        }
    }
    
    fun resetGame() {
        gameEngine.reset()
    }
    
    /**
     * Uses the same reset as resetGame, so the engine is left reset when this instance is
     * discarded.
     */
    override fun onDestroy() {
        gameEngine.reset()
    }
}
