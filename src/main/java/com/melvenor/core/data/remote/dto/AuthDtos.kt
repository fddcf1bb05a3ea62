/*
 * Serializable request and response bodies for the sign-in and profile calls. Login and link
 * requests carry the credentials out, an auth response brings both tokens back with the user, and
 * a profile response adds the level and the XP. A field with a default may be missing from JSON
 * that is read.
 */
package com.melvenor.core.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class AuthResponseDto(
    val accessToken: String,
    val refreshToken: String,
    val user: UserInfoDto,
)

@Serializable
data class UserInfoDto(
    val id: Long,
    val displayName: String? = null,
    val isAnonymous: Boolean,
)

@Serializable
data class LoginRequestDto(
    val email: String,
    val password: String,
)

@Serializable
data class LinkRequestDto(
    val email: String,
    val password: String,
    val displayName: String? = null,
)

/** Error body of a refused request. */
@Serializable
data class ProblemDetailDto(
    val detail: String? = null,
)

@Serializable
data class ProfileResponseDto(
    val id: Long,
    val displayName: String? = null,
    val isAnonymous: Boolean,
    val level: Int,
    val totalXp: Int,
)
