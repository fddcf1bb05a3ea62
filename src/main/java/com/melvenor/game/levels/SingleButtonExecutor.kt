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
 * Executor для Single Button уровня.
 * Координирует нажатия на одну кнопку в цепочке уровней.
 *
 * ## Логика работы
 * 1. `start()` → сбрасывает счётчик, устанавливает `requiredClicks`,
 *    переводит `_gameState → InProgress(currentClicks=0, remainingClicks=required)`
 * 2. `onClick(ClickEvent)` → всегда засчитывает нажатие
 *    - `currentClicks++`, добавляет событие в `clickLog`
 *    - `currentClicks >= requiredClicks` → `_gameState → Completed(LevelResult)`
 *    - иначе → `_gameState → InProgress(currentClicks, remainingClicks)`
 * 3. `reset()` → `currentClicks=0`, `clickLog.clear()`, `_gameState → NotStarted`
 *
 * ## ButtonIndex в ClickEvent
 * Executor не проверяет buttonIndex — любое нажатие засчитывается.
 *
 * ## Пример: requiredClicks=3
 * ```
 * start()   → InProgress(0/3)
 * onClick() → InProgress(1/2)
 * onClick() → InProgress(2/1)
 * onClick() → Completed(LevelResult(clicks=3, ...))
 * ```
 */
class SingleButtonExecutor : LevelExecutor {

    /**
     * The state starts as NotStarted, so clicks before start() are ignored.
     */
    private val _gameState = MutableStateFlow<GameState>(GameState.NotStarted)

    /** Публичный поток состояния игры */
    override val gameState: StateFlow<GameState> = _gameState.asStateFlow()

    // --- Приватное состояние выполнения ---

    /** Текущее количество засчитанных нажатий */
    private var currentClicks: Int = 0

    /** Сколько нажатий нужно выполнить для завершения уровня */
    private var requiredClicks: Int = 0

    /** Метка времени начала уровня (ms) */
    private var startTimeMs: Long = 0L

    /** ID текущего уровня (для LevelResult) */
    private var levelId: String = ""

    /** Журнал всех ClickEvent сессии */
    private val clickLog = mutableListOf<ClickEvent>()

    /**
     * Инициализация уровня.
     *
     * @param config LevelConfig.SingleButton с параметрами уровня
     * @throws IllegalArgumentException если config не SingleButton или requiredClicks <= 0
     */
    override fun start(config: LevelConfig) {
        // The is-check smart-casts config to SingleButton for the reads below.
        require(config is LevelConfig.SingleButton) {
            "SingleButtonExecutor принимает только LevelConfig.SingleButton"
        }
        // A positive requiredClicks keeps the progress division in onClick from dividing by zero.
        // It also rules out completing with zero clicks.
        require(config.requiredClicks > 0) {
            "requiredClicks должен быть > 0"
        }

        requiredClicks = config.requiredClicks
        currentClicks = 0
        // Elapsed time for InProgress and the completion time is counted from this moment.
        startTimeMs = Clock.System.now().toEpochMilliseconds()
        clickLog.clear()

        // This state carries no button index, because this level never checks which button was
        // pressed.
        _gameState.value = GameState.InProgress(
            clicks = 0,
            elapsedMs = 0L,
            remainingClicks = requiredClicks,
            progress = 0f
        )
    }

    /**
     * Обработка нажатия кнопки.
     * Любое нажатие засчитывается.
     *
     * @param event ClickEvent от ClickController
     */
    override fun onClick(event: ClickEvent) {
        val state = _gameState.value

        // Игнорируем нажатия если уровень не активен
        if (state !is GameState.InProgress) return

        // Every click counts, whatever its buttonIndex. The event is still logged, so clickPath
        // keeps the buttons actually pressed.
        currentClicks++
        clickLog.add(event)

        val elapsedMs = Clock.System.now().toEpochMilliseconds() - startTimeMs
        // remaining and progress are computed before the branch. On the completing click remaining
        // is 0 and progress is 1, but only the else branch uses them.
        val remaining = requiredClicks - currentClicks
        // For requiredClicks=4, the second click gives 2/4 = 0.5. The value is published as the
        // state's progress.
        val progress = currentClicks.toFloat() / requiredClicks

        // Once Completed is set, the InProgress guard drops any further clicks, so clickCount
        // equals requiredClicks.
        if (currentClicks >= requiredClicks) {
            // Уровень пройден — записываем результат
            _gameState.value = GameState.Completed(
                LevelResult(
                    levelId = levelId,
                    clicks = currentClicks,
                    timeMs = elapsedMs,
                    accuracy = 1f,  // Single Button всегда точен
                    clickLog = clickLog.toList(),
                    completedAtMs = Clock.System.now().toEpochMilliseconds()
                )
            )
        } else {
            // Продолжаем — обновляем прогресс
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
        // requiredClicks and levelId survive reset. A new start() is needed before clicks count
        // again.
        currentClicks = 0
        clickLog.clear()
        _gameState.value = GameState.NotStarted
    }

    /**
     * Установить ID уровня для включения в LevelResult.
     *
     * @param id идентификатор уровня
     */
    override fun setLevelId(id: String) {
        // levelId is read when the Completed result is built, so it may be set before or during
        // the level.
        levelId = id
    }
}
