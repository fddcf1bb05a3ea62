/*
 * Holds each level variant's parameters as a sealed, serializable hierarchy; polymorphic
 * serialization records which subclass was encoded, so decoding restores the exact variant and a
 * `when` over LevelConfig can cover every case.
 */
package com.melvenor.core.domain.model

import kotlinx.serialization.Serializable

@Serializable
sealed class LevelConfig {

    @Serializable
    data class SingleButton(val requiredClicks: Int) : LevelConfig()

    @Serializable
    data class RandomPosition(
        val buttonCount: Int,
        val totalTargets: Int,
        val displayTimeMs: Long? = null
    ) : LevelConfig()

    @Serializable
    data class SequentialButtons(
        val buttonCount: Int,
        val sequenceLength: Int
    ) : LevelConfig()

    @Serializable
    data class SpeedChallenge(val requiredClicks: Int) : LevelConfig()

    @Serializable
    data class CatchButton(
        val buttonCount: Int,
        val totalTargets: Int
    ) : LevelConfig()

    @Serializable
    data class TimeChallenge(val timeLimitMs: Long) : LevelConfig()
}
