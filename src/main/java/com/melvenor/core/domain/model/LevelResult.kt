package com.melvenor.core.domain.model

import kotlinx.serialization.Serializable

/**
 * The outcome of one finished run, as it is submitted to the server.
 */
@Serializable
data class LevelResult(
    val levelId: String,
    val clicks: Int,
    val timeMs: Long,
    val accuracy: Float,
    val clickLog: List<ClickEvent>,
    val completedAtMs: Long,
)
