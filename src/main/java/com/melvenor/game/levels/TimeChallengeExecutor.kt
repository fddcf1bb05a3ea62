package com.melvenor.game.levels

import com.melvenor.core.domain.model.ClickEvent
import com.melvenor.core.domain.model.GameState
import com.melvenor.core.domain.model.LevelConfig
import com.melvenor.core.domain.model.LevelResult
import com.melvenor.game.engine.LevelExecutor
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Executor для Time Challenge уровня.
 * Уровень завершается по таймеру (не по количеству нажатий).
 *
 * ## Архитектурная особенность: координированный таймер
 *
 * В отличие от других executors, TimeChallengeExecutor использует `CoroutineScope`
 * для реализации тикающего таймера. Это создаёт фоновую корутину, которая:
 * 1. Обновляет `_gameState` каждые 100ms с `remainingTimeMs`
 * 2. Переводит в `Completed` когда время истекло
 *
 * `TimeChallengeExecutor` создаёт свой `CoroutineScope` внутри себя (не получает его снаружи);
 * его Job отменяется при вызове `reset()` и при повторном `start()`.
 *
 * ## Логика работы
 * 1. `start()` → устанавливает `timeLimitMs`, запускает таймер,
 *    `_gameState → InProgress(currentClicks=0, remainingTimeMs=timeLimit)`
 * 2. Каждые 100ms: `elapsed = now - startTime`, `remaining = timeLimit - elapsed`
 *    - `remaining <= 0` → `_gameState → Completed`
 *    - иначе → `_gameState → InProgress(remainingTimeMs=remaining)`
 * 3. `onClick()` → засчитывает нажатие, пока время не истекло
 * 4. `reset()` → отменяет таймер, очищает состояние
 *
 * ## Пример: timeLimitMs=30000 (30 секунд)
 * ```
 * start()   → таймер запущен, InProgress(0 clicks, 30000ms remaining)
 * 5с...     → InProgress(12 clicks, 25000ms remaining)
 * 30с       → Completed(clicks=47, timeMs=30000)
 * ```
 */
class TimeChallengeExecutor : LevelExecutor {

    private val _gameState = MutableStateFlow<GameState>(GameState.NotStarted)

    /** Публичный поток состояния игры */
    override val gameState: StateFlow<GameState> = _gameState.asStateFlow()

    // --- Приватное состояние выполнения ---

    private var currentClicks: Int = 0
    /**
     * This must be positive after start(). It is the end time and also the divisor for the time
     * fraction.
     */
    private var timeLimitMs: Long = 0L
    /**
     * Both the timer coroutine and onClick measure elapsed time from this moment.
     */
    private var startTimeMs: Long = 0L
    private var levelId: String = ""
    private val clickLog = mutableListOf<ClickEvent>()

    /** Флаг завершения — защита от двойного Completed */
    @Volatile
    private var isCompleted: Boolean = false

    /** Корутина-таймер. Отменяется при reset() */
    private var timerScope: CoroutineScope? = null

    /**
     * Инициализация уровня.
     * Запускает фоновый таймер.
     *
     * @param config LevelConfig.TimeChallenge с параметрами уровня
     * @throws IllegalArgumentException если config не TimeChallenge или timeLimitMs <= 0
     */
    override fun start(config: LevelConfig) {
        // The is-check smart-casts config to TimeChallenge for the reads below.
        require(config is LevelConfig.TimeChallenge) {
            "TimeChallengeExecutor принимает только LevelConfig.TimeChallenge"
        }
        // A positive limit keeps the elapsed/timeLimitMs fraction from dividing by zero.
        require(config.timeLimitMs > 0) {
            "timeLimitMs должен быть > 0"
        }

        timeLimitMs = config.timeLimitMs
        currentClicks = 0
        // The flag must be cleared before the new timer loop starts, otherwise its while condition
        // would end the loop at once.
        isCompleted = false
        startTimeMs = Clock.System.now().toEpochMilliseconds()
        clickLog.clear()

        // Инициализируем состояние
        _gameState.value = GameState.InProgress(
            clicks = 0,
            elapsedMs = 0L,
            remainingTimeMs = timeLimitMs,
            progress = 0f
        )

        // Отменяем предыдущий таймер если он ещё активен
        timerScope?.coroutineContext?.get(Job)?.cancel()

        // Создаём новый scope для таймера
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
        // The reference is kept so that reset() and the next start() can cancel this timer's Job.
        timerScope = scope

        // Запускаем таймер
        scope.launch {
            // Ticks are about 100 ms apart, so Completed can appear up to roughly one tick after
            // the limit passes.
            val tickIntervalMs = 100L

            // The flag is checked again after delay because reset() or completeLevel() may have
            // set it while the loop was waiting.
            while (!isCompleted) {
                delay(tickIntervalMs)

                if (isCompleted) break

                // Elapsed time comes from the wall clock and not from a count of ticks, so late
                // ticks do not make the countdown drift.
                val elapsed = Clock.System.now().toEpochMilliseconds() - startTimeMs
                val remaining = timeLimitMs - elapsed

                // Время истекло — завершаем уровень
                if (remaining <= 0) {
                    // Only the timer ends the level. A click can never produce Completed.
                    completeLevel()
                    break
                }

                // Обновляем оставшееся время в состоянии
                _gameState.value = GameState.InProgress(
                    clicks = currentClicks,
                    elapsedMs = elapsed,
                    remainingTimeMs = remaining,
                    progress = elapsed.toFloat() / timeLimitMs  // Для Time Challenge progress = доля времени
                )
            }
        }
    }

    /**
     * Обработка нажатия кнопки.
     * Засчитывает нажатие, пока время не истекло (нет ограничения по количеству).
     */
    override fun onClick(event: ClickEvent) {
        // This is checked first, so a click after the timer has finished is dropped before any
        // state is read.
        if (isCompleted) return
        val state = _gameState.value
        if (state !is GameState.InProgress) return

        // The elapsed time is checked again at click time. A click after the limit but before the
        // next tick is not counted, so it cannot be added after time has run out.
        val elapsed = Clock.System.now().toEpochMilliseconds() - startTimeMs
        if (elapsed >= timeLimitMs) return

        // There is no upper bound on clicks. The count grows until the timer ends the level.
        currentClicks++
        clickLog.add(event)

        // Обновляем состояние (таймер обновляется в отдельной корутине)
        _gameState.value = GameState.InProgress(
            clicks = currentClicks,
            elapsedMs = elapsed,
            remainingTimeMs = timeLimitMs - elapsed,
            progress = elapsed.toFloat() / timeLimitMs
        )
    }

    /**
     * Сброс уровня.
     * Останавливает таймер и очищает все состояние.
     */
    override fun reset() {
        // The flag is set before the cancel so that a running loop stops at its next check, even
        // before the cancellation takes effect.
        isCompleted = true
        timerScope?.coroutineContext?.get(Job)?.cancel()
        // Clearing the reference stops the next start() from cancelling a scope that has already
        // been cancelled.
        timerScope = null

        currentClicks = 0
        clickLog.clear()
        _gameState.value = GameState.NotStarted
    }

    /**
     * Установить ID уровня для включения в LevelResult.
     */
    override fun setLevelId(id: String) {
        // The id is kept across start() and reset() and goes into the Completed result.
        levelId = id
    }

    /**
     * Завершает уровень по истечении времени.
     * Записывает результат.
     */
    private fun completeLevel() {
        // This guard prevents a second Completed result for the same run.
        if (isCompleted) return
        // Setting the flag here also stops onClick from counting clicks made after completion.
        isCompleted = true

        // timeMs is always the configured limit, not the measured elapsed time. accuracy
        // is fixed at 1 for this level.
        _gameState.value = GameState.Completed(
            LevelResult(
                levelId = levelId,
                clicks = currentClicks,
                timeMs = timeLimitMs,
                accuracy = 1f,
                clickLog = clickLog.toList(),
                completedAtMs = Clock.System.now().toEpochMilliseconds()
            )
        )
    }
}
