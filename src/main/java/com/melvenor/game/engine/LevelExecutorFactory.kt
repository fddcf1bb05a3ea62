/*
 * Maps each LevelType to a new executor instance. The when has no else branch, so every type value
 * must have its own branch here.
 */
package com.melvenor.game.engine

import com.melvenor.core.domain.model.LevelType
import com.melvenor.game.levels.CatchButtonExecutor
import com.melvenor.game.levels.RandomPositionExecutor
import com.melvenor.game.levels.SequentialButtonsExecutor
import com.melvenor.game.levels.SingleButtonExecutor
import com.melvenor.game.levels.SpeedChallengeExecutor
import com.melvenor.game.levels.TimeChallengeExecutor

/**
 * Strategy Pattern: Factory для создания исполнителей уровней.
 * Каждый LevelType -> LevelExecutor.
 */
class LevelExecutorFactory {
    /**
     * Each call returns a fresh object, so no counters carry over from a previous level.
     */
    fun create(type: LevelType): LevelExecutor {
        return when (type) {
            LevelType.SINGLE_BUTTON -> SingleButtonExecutor()
            LevelType.SEQUENTIAL_BUTTONS -> SequentialButtonsExecutor()
            LevelType.SPEED_CHALLENGE -> SpeedChallengeExecutor()
            LevelType.TIME_CHALLENGE -> TimeChallengeExecutor()
            LevelType.RANDOM_POSITION -> RandomPositionExecutor()
            LevelType.CATCH_BUTTON -> CatchButtonExecutor()
        }
    }
}
