/*
 * Runs a level where one of buttonCount buttons is active at a time and the player must press it.
 * start checks the config, clears the counters, picks a random active button and emits the first
 * state. onClick scores each press and picks a different active button after a correct one. It
 * then emits either InProgress or Completed. A wrong press lowers progress by one, never below
 * zero, and keeps the same active button.
 */
package com.melvenor.game.levels

import com.melvenor.core.domain.model.ClickEvent
import com.melvenor.core.domain.model.GameState
import com.melvenor.core.domain.model.LevelConfig
import com.melvenor.core.domain.model.LevelResult
import com.melvenor.game.engine.LevelExecutor
import kotlin.random.Random
import kotlin.time.Clock
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class RandomPositionExecutor : LevelExecutor {

    // ── Конфигурация сессии ───────────────────────────────────────────────
    private var buttonCount = 0
    private var totalTargets = 0

    // ── Состояние игры ────────────────────────────────────────────────────
    private var levelId = ""
    /**
     * Replaced only after a correct press, through generateNewButton.
     */
    private var activeButton = 0          // Кнопка которую нужно нажать
    private var startTimeMs = 0L
    private var totalClicks = 0
    private var correctClicks = 0
    private var currentProgress = 0

    // ── Логи и состояние ──────────────────────────────────────────────────
    private val clickLog = mutableListOf<ClickEvent>()
    private val _gameState = MutableStateFlow<GameState>(GameState.NotStarted)
    override val gameState: StateFlow<GameState> = _gameState.asStateFlow()

    // ═══════════════════════════════════════════════════════════════════════
    // LIFECYCLE
    // ═══════════════════════════════════════════════════════════════════════

    override fun start(config: LevelConfig) {
        require(config is LevelConfig.RandomPosition) {
            "RandomPositionExecutor принимает только LevelConfig.RandomPosition"
        }
        require(config.buttonCount > 0) { "buttonCount должен быть > 0" }
        require(config.totalTargets > 0) { "totalTargets должен быть > 0" }

        buttonCount = config.buttonCount
        totalTargets = config.totalTargets

        currentProgress = 0
        totalClicks = 0
        correctClicks = 0
        startTimeMs = Clock.System.now().toEpochMilliseconds()
        clickLog.clear()

        // Запускаем первое нажатие - активная кнопка генерируется рандомно
        activeButton = (0 until buttonCount).random(Random)
        _gameState.value = GameState.InProgress(
            clicks = 0,
            elapsedMs = 0L,
            remainingClicks = totalTargets,
            activeButtonIndex = activeButton,
            buttonCount = buttonCount,
            progress = 0f
        )
    }

    // ═══════════════════════════════════════════════════════════════════════
    // MAIN CLICK HANDLER
    // ═══════════════════════════════════════════════════════════════════════

    override fun onClick(event: ClickEvent) {
        val state = _gameState.value
        // Presses outside an active level are dropped without touching the counters.
        if (state !is GameState.InProgress) return

        totalClicks++
        clickLog.add(event)

        val now = Clock.System.now().toEpochMilliseconds()
        // Time since start, used both in progress states and as the final timeMs.
        val elapsed = now - startTimeMs

        // ── ПРОВЕРКА: нажата ли правильная (активная) кнопка ────────────────
        if (event.buttonIndex == activeButton) {
            correctClicks++
            currentProgress++
            // Генерируем новую активную кнопку
            activeButton = generateNewButton()
        } else {
            // ── ОШИБКА: неправильная кнопка ─────────────────────────────────────
            currentProgress = maxOf(0, currentProgress - 1)
        }

        // ── Проверка завершения ────────────────────────────────────────────────
        if (currentProgress >= totalTargets) {
            // totalClicks was just incremented, so the zero branch does not apply here.
            val accuracy = if (totalClicks > 0) correctClicks.toFloat() / totalClicks.toFloat() else 0f
            _gameState.value = GameState.Completed(
                result = LevelResult(
                    levelId = levelId,
                    clicks = totalClicks,
                    timeMs = elapsed,
                    accuracy = accuracy,
                    clickLog = clickLog.toList(),
                    completedAtMs = Clock.System.now().toEpochMilliseconds()
                )
            )
        } else {
            _gameState.value = GameState.InProgress(
                clicks = currentProgress,
                elapsedMs = elapsed,
                remainingClicks = totalTargets - currentProgress,
                activeButtonIndex = activeButton,
                buttonCount = buttonCount,
                progress = currentProgress.toFloat() / totalTargets.toFloat()
            )
        }
    }

    // ═══════════════════════════════════════════════════════════════════════
    // HELPERS
    // ═══════════════════════════════════════════════════════════════════════

    private fun generateNewButton(): Int {
        // With one button no other index exists, and calling random on an empty filtered list
        // would throw.
        if (buttonCount <= 1) return 0
        // Генерируем другую кнопку, не совпадающую с текущей
        return (0 until buttonCount).filter { it != activeButton }.random(Random)
    }

    // ═══════════════════════════════════════════════════════════════════════
    // RESET
    // ═══════════════════════════════════════════════════════════════════════

    override fun reset() {
        // After this, onClick ignores presses until start runs again; levelId and activeButton
        // keep their values.
        currentProgress = 0
        totalClicks = 0
        correctClicks = 0
        clickLog.clear()
        _gameState.value = GameState.NotStarted
    }

    override fun setLevelId(id: String) {
        levelId = id
    }
}
