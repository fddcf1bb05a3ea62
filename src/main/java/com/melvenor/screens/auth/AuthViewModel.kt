/*
 * Runs a sign-in form that either links a new account or logs into an existing one. Field edits
 * and mode toggles replace an immutable AuthState inside a MutableStateFlow, clearing stale errors
 * as they go, while the UI reads only the read-only state. submit checks a snapshot of the fields,
 * sets isLoading, then calls the repository on a Main-dispatched scope and turns the result into
 * either the success callback or an error message. The scope lives until onDestroy cancels it.
 */
package com.melvenor.screens.auth

import com.arkivanov.essenty.instancekeeper.InstanceKeeper
import com.melvenor.core.data.remote.ApiException
import com.melvenor.core.data.repository.AuthRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AuthViewModel(
    private val authRepository: AuthRepository,
    private val onAuthSuccess: () -> Unit,
) : InstanceKeeper.Instance {

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the scope, so later submits
     * can still launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    enum class AuthMode { LINK, LOGIN }

    data class AuthState(
        val mode: AuthMode = AuthMode.LINK,
        val email: String = "",
        val password: String = "",
        val displayName: String = "",
        val isLoading: Boolean = false,
        val error: String? = null,
        val emailError: String? = null,
        val passwordError: String? = null,
    )

    private val _state = MutableStateFlow(AuthState())
    val state: StateFlow<AuthState> = _state.asStateFlow()

    fun onEmailChanged(email: String) = _state.update { it.copy(email = email, error = null, emailError = null) }
    fun onPasswordChanged(password: String) = _state.update { it.copy(password = password, error = null, passwordError = null) }
    /**
     * The display name has no field-level error, so only the general error is cleared.
     */
    fun onDisplayNameChanged(name: String) = _state.update { it.copy(displayName = name, error = null) }

    fun toggleMode() = _state.update {
        it.copy(
            mode = if (it.mode == AuthMode.LINK) AuthMode.LOGIN else AuthMode.LINK,
            error = null,
            emailError = null,
            passwordError = null,
        )
    }

    fun submit() {
        val s = _state.value
        // Ignores repeated taps while a request is in flight, so a second request is not started.
        if (s.isLoading) return
        // validate writes emailError and passwordError itself; for example, the password 12345678
        // passes the length check but fails the letter check.
        if (!validate(s)) return

        _state.update { it.copy(isLoading = true, error = null) }

        scope.launch {
            // Uses the snapshot s taken before launch, so edits typed during the request do not
            // change what is sent.
            val result = when (s.mode) {
                AuthMode.LINK -> authRepository.linkAccount(
                    email = s.email.trim(),
                    password = s.password,
                    displayName = s.displayName.trim().ifBlank { null },
                )
                AuthMode.LOGIN -> authRepository.login(
                    email = s.email.trim(),
                    password = s.password,
                )
            }

            result.fold(
                onSuccess = {
                    _state.update { it.copy(isLoading = false) }
                    onAuthSuccess()
                },
                onFailure = { e ->
                    val msg = when (e) {
                        is ApiException.Conflict -> "Email уже занят"
                        is ApiException.Unauthorized -> "Неверный email или пароль"
                        is ApiException.ValidationError -> "Проверьте введённые данные"
                        else -> "Ошибка соединения"
                    }
                    _state.update { it.copy(isLoading = false, error = msg) }
                },
            )
        }
    }

    private fun validate(s: AuthState): Boolean {
        var valid = true
        val emailRegex = Regex("^[A-Za-z0-9+_.-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}\$")
        if (s.email.isBlank() || !emailRegex.matches(s.email.trim())) {
            _state.update { it.copy(emailError = "Некорректный email") }
            valid = false
        }
        if (s.password.length < 8) {
            _state.update { it.copy(passwordError = "Минимум 8 символов") }
            valid = false
        } else if (!s.password.any { it.isLetter() }) {
            _state.update { it.copy(passwordError = "Должен содержать хотя бы одну букву") }
            valid = false
        }
        return valid
    }

    override fun onDestroy() {
        // Cancels any running submit coroutine once this instance is discarded.
        scope.cancel()
    }
}
