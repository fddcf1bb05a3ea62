package com.melvenor.game.levels

import com.melvenor.core.domain.model.ClickEvent
import com.melvenor.core.domain.model.GameState
import com.melvenor.core.domain.model.LevelConfig
import com.melvenor.core.domain.model.LevelResult
import com.melvenor.game.engine.LevelExecutor
import kotlin.time.Clock
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Executor для Speed Challenge уровня.
 *
 * ## Логика работы (идентична SingleButtonExecutor)
 * 1. `start()` → сбрасывает счётчик, устанавливает `requiredClicks`,
 *    переводит `_gameState → InProgress(0, 0, required)`
 * 2. `onClick()` → засчитывает нажатие, проверяет завершение
 * 3. `reset()` → очищает состояние
 *
 * ## Пример: requiredClicks=15
 * ```
 * start()   → InProgress(15 remaining)
 * onClick() → InProgress(14)
 * ...
 * onClick() (15-е) → Completed(LevelResult)
 * ```
 */
class SpeedChallengeExecutor : LevelExecutor {

    /**
     * This is the same NotStarted-to-InProgress-to-Completed flow as SingleButtonExecutor. The
     * only difference is the config type it accepts.
     */
    private val _gameState = MutableStateFlow<GameState>(GameState.NotStarted)

    /** Публичный поток состояния игры */
    override val gameState: StateFlow<GameState> = _gameState.asStateFlow()

    // --- Приватное состояние выполнения ---

    private var currentClicks: Int = 0
    /**
     * This must be positive after start(). It is the divisor for progress.
     */
    private var requiredClicks: Int = 0
    /**
     * Epoch milliseconds taken at start(). completionTime is measured from this moment.
     */
    private var startTimeMs: Long = 0L
    /**
     * This is not reset by start() or reset(). The last value set goes into LevelResult.
     */
    private var levelId: String = ""
    /**
     * It is cleared on start() and reset(). It is copied into clickPath on completion.
     */
    private val clickLog = mutableListOf<ClickEvent>()

    /**
     * Инициализация уровня.
     *
     * @param config LevelConfig.SpeedChallenge с параметрами уровня
     * @throws IllegalArgumentException если config не SpeedChallenge или requiredClicks <= 0
     */
    override fun start(config: LevelConfig) {
        // The is-check smart-casts config to SpeedChallenge for the reads below.
        require(config is LevelConfig.SpeedChallenge) {
            "SpeedChallengeExecutor принимает только LevelConfig.SpeedChallenge"
        }
        // A positive requiredClicks guards the progress division. It also means at least one click
        // is needed to complete.
        require(config.requiredClicks > 0) {
            "requiredClicks должен быть > 0"
        }

        // The state is overwritten in full on every start(), so start() can be called again
        // without reset().
        requiredClicks = config.requiredClicks
        currentClicks = 0
        startTimeMs = Clock.System.now().toEpochMilliseconds()
        clickLog.clear()

        _gameState.value = GameState.InProgress(
            clicks = 0,
            elapsedMs = 0L,
            remainingClicks = requiredClicks,
            progress = 0f
        )
    }

    /**
     * Обработка нажатия кнопки.
     * Засчитывает любое нажатие.
     */
    override fun onClick(event: ClickEvent) {
        val state = _gameState.value
        // Clicks outside InProgress are dropped, and this includes clicks after completion.
        if (state !is GameState.InProgress) return

        currentClicks++
        clickLog.add(event)

        val elapsedMs = Clock.System.now().toEpochMilliseconds() - startTimeMs
        val remaining = requiredClicks - currentClicks
        // For requiredClicks=15 the fifth click gives 5/15 ≈ 0.33. The value is published as
        // progress while in progress.
        val progress = currentClicks.toFloat() / requiredClicks

        if (currentClicks >= requiredClicks) {
            // Every click counts, so the final accuracy is always 1 and timeMs is the time
            // from start() to the last click.
            _gameState.value = GameState.Completed(
                LevelResult(
                    levelId = levelId,
                    clicks = currentClicks,
                    timeMs = elapsedMs,
                    accuracy = 1f,
                    clickLog = clickLog.toList(),
                    completedAtMs = Clock.System.now().toEpochMilliseconds()
                )
            )
        } else {
            // remainingClicks falls by exactly one per click, for example 15, 14 and so on.
            _gameState.value = GameState.InProgress(
                clicks = currentClicks,
                elapsedMs = elapsedMs,
                remainingClicks = remaining,
                progress = progress
            )
        }
    }

    /**
     * Сброс уровня в начальное состояние.
     */
    override fun reset() {
        // The level goes back to NotStarted, and clicks are ignored until the next start().
        currentClicks = 0
        clickLog.clear()
        _gameState.value = GameState.NotStarted
    }

    /**
     * Установить ID уровня для включения в LevelResult.
     */
    override fun setLevelId(id: String) {
        // The id is kept across start() and reset() until this method is called again.
        levelId = id
    }
}
