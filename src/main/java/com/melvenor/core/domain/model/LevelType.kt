package com.melvenor.core.domain.model

/**
 * Level kinds as the server names them; GameRepository maps the server's string with valueOf.
 */
enum class LevelType {
    /**
     * The names must match the server's strings exactly, since valueOf throws
     * IllegalArgumentException on anything else.
     */
    SINGLE_BUTTON,
    SEQUENTIAL_BUTTONS,
    SPEED_CHALLENGE,
    TIME_CHALLENGE,
    RANDOM_POSITION,
    CATCH_BUTTON,
}
