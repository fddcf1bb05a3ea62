package com.melvenor.game.engine

import com.melvenor.core.domain.model.ClickEvent
import com.melvenor.core.domain.model.GameState
import com.melvenor.core.domain.model.LevelConfig
import kotlinx.coroutines.flow.StateFlow

/**
 * Contract for one level type: setLevelId, then start, then any number of onClick calls, with
 * reset returning to NotStarted.
 */
interface LevelExecutor {

    /**
     * Текущее состояние уровня.
     * Обновляется после каждого клика игрока.
     */
    val gameState: StateFlow<GameState>

    /**
     * Запустить уровень с заданной конфигурацией.
     * Вызывается один раз в начале уровня.
     * Может выбросить исключение при неверной конфигурации.
     *
     * @param config конфигурация уровня
     * @throws IllegalArgumentException если конфигурация неверная или данные пусты
     */
    fun start(config: LevelConfig)

    /**
     * Обработать нажатие на кнопку.
     * Вызывается пользователем для каждого клика.
     *
     * @param event событие нажатия
     */
    fun onClick(event: ClickEvent)

    /**
     * Сбросить уровень к начальному состоянию.
     * Очищает все прогресс и состояние.
     */
    fun reset()

    /**
     * Установить ID уровня.
     * Вызывается перед start() для идентификации уровня.
     *
     * @param id идентификатор уровня
     */
    fun setLevelId(id: String)
}
