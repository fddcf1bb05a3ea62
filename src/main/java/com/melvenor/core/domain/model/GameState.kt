package com.melvenor.core.domain.model

/**
 * State of the running level as the game screen draws it.
 */
sealed class GameState {
    /**
     * No counters yet; InProgress carries them once the run begins.
     */
    data object NotStarted : GameState()

    /**
     * remainingClicks or remainingTimeMs is set by the kinds that count down; buttonPositions and
     * visibleButtons only by the kinds that lay their buttons out on the grid.
     */
    data class InProgress(
        val clicks: Int,
        val elapsedMs: Long,
        val progress: Float,
        val remainingClicks: Int? = null,
        val remainingTimeMs: Long? = null,
        val activeButtonIndex: Int = 0,
        val buttonCount: Int = 1,
        val buttonPositions: List<Pair<Float, Float>>? = null,
        val visibleButtons: Set<Int>? = null,
    ) : GameState()

    /**
     * Carries the LevelResult that is submitted to the server.
     */
    data class Completed(val result: LevelResult) : GameState()

    /**
     * reason is plain text for the screen, not a code.
     */
    data class Failed(val reason: String) : GameState()
}
