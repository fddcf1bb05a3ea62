package com.melvenor.core.domain.model

import kotlinx.serialization.Serializable

/**
 * One press of a game button; the position stays null where the screen does not report it.
 */
@Serializable
data class ClickEvent(
    val buttonIndex: Int,
    val timestampMs: Long,
    val positionX: Float? = null,
    val positionY: Float? = null,
)
