package com.melvenor.core.domain.model

import kotlinx.serialization.Serializable

/**
 * One playable level: its kind, its place in a chapter and the config its executor starts with.
 */
@Serializable
data class LevelDefinition(
    val id: String,
    val type: LevelType,
    val chapter: Int,
    val orderInChapter: Int,
    val config: LevelConfig,
    val themeId: String,
)
