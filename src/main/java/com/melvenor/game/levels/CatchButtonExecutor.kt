/*
 * Runs a level where buttons sit on a 3x3 grid and must be pressed in index order. Each round
 * shows all buttons with the lowest visible index active, and a correct press hides that button
 * and activates the next one. start checks the config and clears the counters, and startNewRound
 * lays out the positions and emits the first state. onClick scores each press and then calls
 * complete, startNewRound or emitProgress. A wrong press lowers progress by one but does not bring
 * hidden buttons back.
 */
package com.melvenor.game.levels

import co.touchlab.kermit.Logger
import com.melvenor.core.domain.model.ClickEvent
import com.melvenor.core.domain.model.GameState
import com.melvenor.core.domain.model.LevelConfig
import com.melvenor.core.domain.model.LevelResult
import com.melvenor.game.engine.LevelExecutor
import kotlin.time.Clock
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class CatchButtonExecutor : LevelExecutor {

    // ── Конфигурация сессии ───────────────────────────────────────────────
    private var buttonCount = 0
    private var totalTargets = 0

    // ── Состояние игры ────────────────────────────────────────────────────
    private var levelId = ""
    /**
     * The index that must be pressed next; it is always the lowest index still in visible.
     */
    private var activeIndex = 0
    /**
     * Holds the buttons not yet pressed in this round; correct presses remove them one by one and
     * startNewRound refills the set.
     */
    private val visible = mutableSetOf<Int>()
    private var positions: List<Pair<Float, Float>> = emptyList()
    private var startTimeMs = 0L
    private var totalClicks = 0
    private var correctClicks = 0
    /**
     * Net score: plus one per correct press and minus one per wrong press, never below zero; the
     * level ends when it reaches totalTargets.
     */
    private var currentProgress = 0

    private val clickLog = mutableListOf<ClickEvent>()
    private val log = Logger.withTag("CatchButton")

    private val _gameState = MutableStateFlow<GameState>(GameState.NotStarted)
    override val gameState: StateFlow<GameState> = _gameState.asStateFlow()

    // ═══════════════════════════════════════════════════════════════════════
    // LIFECYCLE
    // ═══════════════════════════════════════════════════════════════════════

    override fun start(config: LevelConfig) {
        require(config is LevelConfig.CatchButton) {
            "CatchButtonExecutor принимает только LevelConfig.CatchButton"
        }
        require(config.buttonCount > 0) { "buttonCount должен быть > 0" }
        require(config.totalTargets > 0) { "totalTargets должен быть > 0" }

        buttonCount = config.buttonCount
        totalTargets = config.totalTargets

        currentProgress = 0
        totalClicks = 0
        correctClicks = 0
        // Base time for every elapsedMs and for the final timeMs.
        startTimeMs = Clock.System.now().toEpochMilliseconds()
        clickLog.clear()

        startNewRound()
    }

    /**
     * Генерирует новое раунд:
     * 1. Расставляет кнопки на 3x3 сетку
     * 2. Все кнопки видны
     * 3. Активна только одна
     */
    private fun startNewRound() {
        // Генерируем 3x3 сетку позиций
        val gridSize = 3
        val totalCells = gridSize * gridSize
        // Shuffles the nine cell numbers and keeps up to buttonCount of them, giving distinct
        // random cells.
        val selectedCells = (0 until totalCells).shuffled().take(buttonCount)

        positions = selectedCells.map { cell ->
            val col = cell % gridSize
            val row = cell / gridSize
            Pair(col.toFloat(), row.toFloat())
        }

        // Все кнопки видны
        visible.clear()
        visible.addAll(0 until buttonCount)

        // Одна активна — выбираем первую видимую
        activeIndex = visible.minOrNull() ?: 0

        _gameState.value = GameState.InProgress(
            clicks = currentProgress,
            elapsedMs = Clock.System.now().toEpochMilliseconds() - startTimeMs,
            remainingClicks = totalTargets - currentProgress,
            activeButtonIndex = activeIndex,
            buttonCount = buttonCount,
            progress = currentProgress.toFloat() / totalTargets.toFloat(),
            buttonPositions = positions,
            visibleButtons = visible.toSet()
        )
    }

    // ═══════════════════════════════════════════════════════════════════════
    // MAIN CLICK HANDLER
    // ═══════════════════════════════════════════════════════════════════════

    override fun onClick(event: ClickEvent) {
        val state = _gameState.value
        // Presses before start, after completion or after reset are ignored and not counted.
        if (state !is GameState.InProgress) return

        totalClicks++
        clickLog.add(event)

        val now = Clock.System.now().toEpochMilliseconds()
        val elapsed = now - startTimeMs

        log.d("onClick: pressed=${event.buttonIndex}, active=$activeIndex, visible=$visible")

        // ── Correct: нажал активную и она видна ─────────────
        if (event.buttonIndex == activeIndex && visible.contains(activeIndex)) {
            correctClicks++
            currentProgress++

            // Убираем кнопку из списка видимых
            visible.remove(activeIndex)

            // ── Проверка: всё ли нажато? ─────────────────────────────
            if (currentProgress >= totalTargets) {
                complete(elapsed)
                return
            }

            // ── Если видимых нет - новое раунд ──────────────────────
            if (visible.isEmpty()) {
                startNewRound()
            } else {
                // Переключаем на следующую кнопку (разные)
                activeIndex = visible.minOrNull() ?: 0
                emitProgress(elapsed)
            }
        } else {
            // ── FAIL: не та кнопка или она скрыта ────────────────────────
            currentProgress = maxOf(0, currentProgress - 1)
            emitProgress(elapsed)
        }
    }

    private fun complete(elapsed: Long) {
        // Share of all presses that were correct; for example 5 correct presses out of 7 gives
        // about 0.71.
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
    }

    private fun emitProgress(elapsed: Long) {
        // Re-emits the counters with the current layout; positions stay as the last startNewRound
        // set them.
        _gameState.value = GameState.InProgress(
            clicks = currentProgress,
            elapsedMs = elapsed,
            remainingClicks = totalTargets - currentProgress,
            activeButtonIndex = activeIndex,
            buttonCount = buttonCount,
            progress = currentProgress.toFloat() / totalTargets.toFloat(),
            buttonPositions = positions,
            visibleButtons = visible.toSet()
        )
    }

    // ═══════════════════════════════════════════════════════════════════════
    // RESET
    // ═══════════════════════════════════════════════════════════════════════

    override fun reset() {
        // Clears counters and the log and returns to NotStarted; the layout and level id stay
        // until the next start.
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
