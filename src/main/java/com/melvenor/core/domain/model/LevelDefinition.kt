package com.melvenor.core.domain.model

/**
 * One playable level: its kind, its place in a chapter and the config its executor starts with.
 */
data class LevelDefinition(
    val id: String,
    val type: LevelType,
    val chapter: Int,
    val orderInChapter: Int,
    val config: LevelConfig,
    val themeId: String,
)
