package com.melvenor.core.data.remote.dto

import kotlinx.serialization.Serializable

/** config holds the level kind's numeric settings under the names GameRepository reads. */
@Serializable
data class LevelDefinitionDto(
    val id: String,
    val type: String,
    val chapter: Int,
    val orderInChapter: Int,
    val config: Map<String, Int> = emptyMap(),
    val themeId: String = "default",
)

/**
 * timeMs is a Long and accuracy a Float; the click log travels in full with each result.
 */
@Serializable
data class SubmitResultRequestDto(
    val levelId: String,
    val clicks: Int,
    val timeMs: Long,
    val accuracy: Float,
    val clickLog: List<ClickEventDto>,
)

/**
 * The position fields default to null when left out, matching ClickEvent.
 */
@Serializable
data class ClickEventDto(
    val buttonIndex: Int,
    val timestampMs: Long,
    val positionX: Float? = null,
    val positionY: Float? = null,
)

/** clickBased: the level is ranked by clicks (more is better) rather than by time. */
@Serializable
data class SubmitResultResponseDto(
    val position: Int,
    val isNewBest: Boolean,
    val previousBestTimeMs: Long? = null,
    val previousBestClicks: Int? = null,
    val clickBased: Boolean,
    val totalXpGained: Int,
    val xpGained: List<XpGainDto> = emptyList(),
    val newMedals: List<MedalUnlockedDto> = emptyList(),
    val newLevel: Int,
    val leveledUp: Boolean,
)

@Serializable
data class XpGainDto(
    val source: String,
    val amount: Int,
)

@Serializable
data class MedalUnlockedDto(
    val name: String,
    val points: Int,
)

@Serializable
data class LeaderboardResponseDto(
    val entries: List<LeaderboardEntryDto>,
    val userPosition: Int? = null,
    val totalPlayers: Int,
)

/** metric is the click-based score as text; blank where the level is ranked by timeMs. */
@Serializable
data class LeaderboardEntryDto(
    val rank: Int,
    val userId: Long,
    val displayName: String,
    val metric: String = "",
    val timeMs: Long,
)
