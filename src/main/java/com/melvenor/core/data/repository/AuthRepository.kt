/*
 * Keeps the signed-in user's session: tokens and profile fields are held in memory, mirrored into
 * TokenStorage and handed to ApiClient as the access token for requests. Every successful login,
 * anonymous login, account link or refresh passes through saveTokens, which fills all three places
 * and then updates the two flows. tryRestoreSession reloads a stored session at startup by
 * checking it with getMe and falling back to a refresh. logout wipes all three places and resets
 * the flows.
 */
package com.melvenor.core.data.repository

import co.touchlab.kermit.Logger
import com.melvenor.core.data.local.TokenStorage
import com.melvenor.core.data.remote.ApiClient
import com.melvenor.core.data.remote.ApiException
import com.melvenor.core.data.remote.dto.AuthResponseDto
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AuthRepository(
    private val apiClient: ApiClient,
    private val tokenStorage: TokenStorage,
) {
    private val log = Logger.withTag("Auth")

    /**
     * Set only by tryRestoreSession and saveTokens and cleared by logout, so refreshAccessToken
     * fails until one of the first two has run.
     */
    private var refreshToken: String? = null

    var userId: Long? = null
        private set

    var displayName: String? = null
        private set

    /** true = анонимный аккаунт, false = привязанный email аккаунт */
    var isAnonymous: Boolean = true
        private set

    private val _isLoggedIn = MutableStateFlow(false)
    val isLoggedIn: StateFlow<Boolean> = _isLoggedIn.asStateFlow()

    /** Инкрементируется при каждом успешном входе и при выходе */
    private val _authVersion = MutableStateFlow(0)
    val authVersion: StateFlow<Int> = _authVersion.asStateFlow()

    /**
     * Попытаться восстановить сессию из сохранённых токенов.
     * Возвращает true если удалось (токен жив или обновился через refresh).
     */
    suspend fun tryRestoreSession(): Boolean {
        log.i { "tryRestoreSession: hasTokens=${tokenStorage.hasTokens()}" }
        if (!tokenStorage.hasTokens()) return false

        // Fields are loaded before getMe so that call carries the stored access token; userId is
        // taken from storage only, since the getMe response never updates it.
        apiClient.accessToken = tokenStorage.accessToken
        refreshToken = tokenStorage.refreshToken
        userId = tokenStorage.userId
        displayName = tokenStorage.displayName
        isAnonymous = tokenStorage.isAnonymous

        // Проверяем access-токен через getMe()
        try {
            val me = apiClient.getMe()
            log.i { "Сессия восстановлена: userId=$userId, isAnonymous=${me.isAnonymous}" }
            // Writing the server's values back means the next restore starts from them even if
            // getMe then fails.
            displayName = me.displayName
            isAnonymous = me.isAnonymous
            tokenStorage.displayName = me.displayName
            tokenStorage.isAnonymous = me.isAnonymous
            _isLoggedIn.value = true
            return true
        } catch (e: Exception) {
            // Rethrown so cancelling the caller's coroutine stops the restore instead of falling
            // through to the refresh attempt.
            if (e is CancellationException) throw e
            log.w { "getMe failed: ${e.message}, пробуем refresh" }
        }

        // getMe не прошёл — обновляем через refresh
        val rt = tokenStorage.refreshToken ?: return false
        return try {
            val response = apiClient.refreshToken(rt)
            // saveTokens sets isLoggedIn and bumps authVersion, so a restore through refresh is
            // visible to observers the same way a fresh login is.
            saveTokens(response)
            true
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            // Only a refresh the server answers with an error wipes stored tokens; a failed getMe
            // alone, or a refresh that fails in transit, keeps them, so a transient network error
            // with a live refresh token does not log the user out.
            if (e !is ApiException) return false
            log.e { "Refresh failed: ${e.message}, очищаем токены" }
            tokenStorage.clear()
            apiClient.accessToken = null
            false
        }
    }

    /**
     * saveTokens runs only after the call returns, so on failure the previous in-memory and stored
     * state is left untouched.
     */
    suspend fun anonymousLogin(): Result<AuthResponseDto> {
        return try {
            val response = apiClient.anonymousLogin()
            log.i { "Анонимный вход: userId=${response.user.id}" }
            saveTokens(response)
            Result.success(response)
        } catch (e: Exception) {
            log.e(e) { "Анонимный вход failed: ${e::class.simpleName}: ${e.message}" }
            Result.failure(e)
        }
    }

    suspend fun login(email: String, password: String): Result<AuthResponseDto> {
        return try {
            val response = apiClient.login(email, password)
            log.i { "Вход: userId=${response.user.id}, email=$email" }
            saveTokens(response)
            Result.success(response)
        } catch (e: Exception) {
            log.e(e) { "Вход failed: email=$email" }
            Result.failure(e)
        }
    }

    /**
     * On success the response replaces all tokens and user fields, including isAnonymous.
     */
    suspend fun linkAccount(email: String, password: String, displayName: String? = null): Result<AuthResponseDto> {
        return try {
            val response = apiClient.linkAccount(email, password, displayName)
            log.i { "Привязка: userId=${response.user.id}, email=$email" }
            saveTokens(response)
            Result.success(response)
        } catch (e: Exception) {
            log.e(e) { "Привязка failed: email=$email" }
            Result.failure(e)
        }
    }

    suspend fun refreshAccessToken(): Result<AuthResponseDto> {
        val token = refreshToken ?: return Result.failure(IllegalStateException("Нет refresh-токена"))
        return try {
            val response = apiClient.refreshToken(token)
            saveTokens(response)
            Result.success(response)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Storage is cleared before the in-memory fields. authVersion still advances (for example 3 to
     * 4), so observers can tell a logout apart even though isLoggedIn was already false.
     */
    fun logout() {
        log.i { "Выход: userId=$userId" }
        tokenStorage.clear()
        apiClient.accessToken = null
        refreshToken = null
        userId = null
        displayName = null
        isAnonymous = true
        _isLoggedIn.value = false
        _authVersion.value++
    }

    /**
     * Memory and storage are filled before the flows change, so anyone reacting to isLoggedIn or
     * authVersion already sees the new userId and tokens.
     */
    private fun saveTokens(response: AuthResponseDto) {
        apiClient.accessToken = response.accessToken
        refreshToken = response.refreshToken
        userId = response.user.id
        displayName = response.user.displayName
        isAnonymous = response.user.isAnonymous
        tokenStorage.accessToken = response.accessToken
        tokenStorage.refreshToken = response.refreshToken
        tokenStorage.userId = response.user.id
        tokenStorage.displayName = response.user.displayName
        tokenStorage.isAnonymous = response.user.isAnonymous
        // If isLoggedIn is already true, StateFlow emits nothing for the same value, so the
        // authVersion increment is what signals a new session, for example after linkAccount.
        _isLoggedIn.value = true
        _authVersion.value++
    }
}
