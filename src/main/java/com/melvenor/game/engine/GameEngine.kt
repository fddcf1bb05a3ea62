/*
 * Runs one level at a time. startLevel asks the factory for an executor that matches the level
 * type, sets its id and starts it with the config. It then mirrors the executor's state flow into
 * the engine's own gameState. onClick forwards presses to the current executor. reset cancels the
 * mirroring job, resets the executor and returns the state to NotStarted.
 */
package com.melvenor.game.engine

import com.melvenor.core.domain.model.ClickEvent
import com.melvenor.core.domain.model.GameState
import com.melvenor.core.domain.model.LevelDefinition
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class GameEngine(private val executorFactory: LevelExecutorFactory) {

    private var currentExecutor: LevelExecutor? = null
    /**
     * SupervisorJob keeps one failed collector from cancelling the scope for later levels, and
     * Dispatchers.Main runs the state copies on the main thread.
     */
    private var engineScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var stateCollectorJob: Job? = null

    private val _gameState = MutableStateFlow<GameState>(GameState.NotStarted)
    val gameState: StateFlow<GameState> = _gameState.asStateFlow()

    /**
     * Запуск уровня по определению.
     * Безопасно отменяет предыдущий эмиттер.
     */
    fun startLevel(level: LevelDefinition) {
        try {
            // Отменяем предыдущий подписчик
            stateCollectorJob?.cancel()

            // Создаём новый экзекутор
            val executor = executorFactory.create(level.type).apply {
                // The id is set before start, so it is already in place for any result the
                // executor builds.
                setLevelId(level.id)
                start(level.config)
            }
            currentExecutor = executor

            // Подписываемся на его состояния в скоупе движка
            stateCollectorJob = engineScope.launch {
                executor.gameState.collectLatest { newState ->
                    _gameState.value = newState
                }
            }
        } catch (e: Exception) {
            // Reached when the factory or start throws, for example on a require failure for a
            // mismatched config; the error text becomes the Failed state.
            currentExecutor = null
            _gameState.value = GameState.Failed("Ошибка запуска уровня: ${e.message ?: "неизвестная ошибка"}")
        }
    }

    /**
     * Передача действия игрока в текущий уровень.
     * Безопасно проверяет наличие активного уровня.
     */
    fun onClick(event: ClickEvent) {
        currentExecutor?.onClick(event)
        // Copies the state at once, so gameState shows the press without waiting for the collector
        // coroutine.
        currentExecutor?.let { _gameState.value = it.gameState.value }
    }

    /**
     * Полный сброс движка.
     * Отменяет все подписки и очищает состояние.
     */
    fun reset() {
        stateCollectorJob?.cancel()
        stateCollectorJob = null
        currentExecutor?.reset()
        currentExecutor = null
        _gameState.value = GameState.NotStarted
    }

}
