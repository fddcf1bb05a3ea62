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
 * Executor для Sequential Buttons уровня.
 * Координирует нажатия по нескольким кнопкам по порядку.
 *
 * ## Отличие от SingleButtonExecutor
 * | Параметр         | Single Button            | Sequential Buttons        |
 * |------------------|--------------------------|---------------------------|
 * | Кнопок           | 1                        | несколько                 |
 * | Порядок нажатий  | нет                      | строгий                   |
 * | Ошибка в цепочке | не критична             | откатывает прогресс на 1   |
 * | ButtonIndex      | не проверяется          | 0, 1, 2, ..., N-1         |
 *
 * ## Логика работы
 * 1. `start()` → счётчики сбрасываются, `currentButtonIndex = 0`,
 *    `_gameState → InProgress(remainingClicks = required, activeButtonIndex = 0)`
 * 2. `onClick(ClickEvent)`:
 *    - `event.buttonIndex == currentButtonIndex`  → прогресс +1, следующая кнопка
 *    - `event.buttonIndex != currentButtonIndex`  → прогресс = max(0, progress - 1)
 *    - `progress >= requiredClicks`               → `_gameState → Completed`
 *    - иначе → `_gameState → InProgress(...)`
 *
 * ## Пример: buttonCount=2, sequenceLength=4
 * ```
 * Цикл: [0, 1] × 2 = 4 нажатия
 * Нажать "0" → верно → progress=1, nextIndex=1
 * Нажать "1" → верно → progress=2, nextIndex=0
 * Нажать "0" → верно → progress=3, nextIndex=1
 * Нажать "1" → верно → progress=4 → Completed!
 *
 * Если при progress=2 нажать "1" когда ожидается "0":
 *   → progress=max(0, 2-1)=1, nextIndex=0 (остаётся)
 * ```
 */
class SequentialButtonsExecutor : LevelExecutor {

    /**
     * The initial NotStarted value makes onClick a no-op until start() has published InProgress.
     */
    private val _gameState = MutableStateFlow<GameState>(GameState.NotStarted)

    /** Публичный поток состояния игры */
    override val gameState: StateFlow<GameState> = _gameState.asStateFlow()

    // --- Приватное состояние выполнения ---

    /** Текущий прогресс: правильные нажатия минус ошибки (не ниже 0) */
    private var currentProgress: Int = 0

    /** Индекс ожидаемой кнопки (цикл: 0 → 1 → ... → N-1 → 0 → ...) */
    private var currentButtonIndex: Int = 0

    /** Сколько раз правильные нажатия нужно выполнить */
    private var requiredClicks: Int = 0

    /** Общее число кнопок */
    private var buttonCount: Int = 0

    /** Метка времени начала уровня (ms) */
    private var startTimeMs: Long = 0L

    /** ID текущего уровня (для LevelResult) */
    private var levelId: String = ""

    /** Журнал всех ClickEvent сессии */
    private val clickLog = mutableListOf<ClickEvent>()

    /** Общее число нажатий (правильных + ошибочных) */
    private var totalClicks: Int = 0

    /** Правильные нажатия */
    private var correctClicks: Int = 0

    /**
     * Инициализация уровня.
     *
     * @param config LevelConfig.SequentialButtons с параметрами уровня
     * @throws IllegalArgumentException если config не SequentialButtons или параметры некорректны
     */
    override fun start(config: LevelConfig) {
        // The is-check also smart-casts config, so buttonCount and sequenceLength can be read
        // below.
        require(config is LevelConfig.SequentialButtons) {
            "SequentialButtonsExecutor принимает только LevelConfig.SequentialButtons"
        }
        // buttonCount > 0 keeps the modulo in onClick from dividing by zero, so the expected index
        // always stays in 0..buttonCount-1.
        require(config.buttonCount > 0) {
            "buttonCount должен быть > 0"
        }
        // sequenceLength > 0 means the level cannot be complete before any click. It also keeps
        // the progress fraction in onClick from dividing by zero.
        require(config.sequenceLength > 0) {
            "sequenceLength должен быть > 0"
        }

        buttonCount = config.buttonCount
        // The target counts net correct clicks, not cycles through the buttons. With buttonCount=3
        // and sequenceLength=4 the last expected index is 0.
        requiredClicks = config.sequenceLength
        currentProgress = 0
        currentButtonIndex = 0
        totalClicks = 0
        correctClicks = 0
        // This epoch-millisecond mark is the base for every elapsedMs below. Elapsed time is
        // measured from start(), not from the first click.
        startTimeMs = Clock.System.now().toEpochMilliseconds()
        clickLog.clear()

        // remainingClicks starts equal to requiredClicks. progress here is the share of the
        // target reached, not hit rate.
        _gameState.value = GameState.InProgress(
            clicks = 0,
            elapsedMs = 0L,
            remainingClicks = requiredClicks,
            activeButtonIndex = 0,
            buttonCount = buttonCount,
            progress = 0f
        )
    }

    /**
     * Обработка нажатия кнопки.
     *
     * @param event ClickEvent с индексом нажатой кнопки
     */
    override fun onClick(event: ClickEvent) {
        // Clicks that arrive before start(), after Completed or after reset() are dropped. They
        // are not counted in totalClicks or the log.
        val state = _gameState.value
        if (state !is GameState.InProgress) return

        // Wrong clicks are counted and logged too, so totalClicks >= correctClicks. totalClicks is
        // the denominator of the final accuracy.
        totalClicks++
        clickLog.add(event)

        val elapsedMs = Clock.System.now().toEpochMilliseconds() - startTimeMs

        // A wrong click leaves currentButtonIndex where it is. The player must still press the
        // same expected button, even though progress went back by one.
        if (event.buttonIndex == currentButtonIndex) {
            // Правильная кнопка — инкрементируем прогресс
            correctClicks++
            currentProgress++
            currentButtonIndex = (currentButtonIndex + 1) % buttonCount
        } else {
            // Неправильная кнопка — откатываем прогресс на 1 (но не ниже 0)
            currentProgress = maxOf(0, currentProgress - 1)
        }

        // ">=" rather than "==" is used because progress rises by at most one per click. It
        // reaches requiredClicks exactly once, and later clicks are then ignored by the InProgress
        // guard.
        if (currentProgress >= requiredClicks) {
            // Уровень пройден
            val accuracy = if (totalClicks > 0) correctClicks.toFloat() / totalClicks else 0f
            // Final accuracy is hit rate, correct / total: 4 correct out of 5 clicks gives 0.8.
            // This differs from the progress fraction sent in InProgress.
            _gameState.value = GameState.Completed(
                LevelResult(
                    levelId = levelId,
                    clicks = totalClicks,
                    timeMs = elapsedMs,
                    accuracy = accuracy,
                    clickLog = clickLog.toList(),
                    completedAtMs = Clock.System.now().toEpochMilliseconds()
                )
            )
        } else {
            // Продолжаем игру
            _gameState.value = GameState.InProgress(
                clicks = currentProgress,
                elapsedMs = elapsedMs,
                remainingClicks = requiredClicks - currentProgress,
                activeButtonIndex = currentButtonIndex,
                buttonCount = buttonCount,
                progress = currentProgress.toFloat() / requiredClicks
            )
        }
    }

    /**
     * Сброс уровня в начальное состояние.
     */
    override fun reset() {
        // buttonCount, requiredClicks and levelId are kept. Only progress and counters are
        // cleared, and start() must run again before clicks count.
        currentProgress = 0
        currentButtonIndex = 0
        totalClicks = 0
        correctClicks = 0
        clickLog.clear()
        _gameState.value = GameState.NotStarted
    }

    /**
     * Установить ID уровня для включения в LevelResult.
     */
    override fun setLevelId(id: String) {
        // levelId is not cleared by start() or reset(). It stays in place until the next call and
        // goes into every later LevelResult.
        levelId = id
    }
}
